/*
 * Index subtype for indexes defined at table creation; it adds only a serialVersionUID.
 */
package com.callavel.db.createphysicaltable.model;

import com.callavel.db.model.Index;

/**
 * 建表时定义的索引
 */
public class CreateIndexInfoBean extends Index {
	private static final long serialVersionUID = 1L;
}
