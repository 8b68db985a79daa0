/*
 * Path segment and file suffix used to locate data model definition files.
 */
package com.callavel.data.model;

public class Constants {
	public static final String MODEL_PATH = "model/service";
	public static final String DATA_MODEL_EXT  = ".data.m";
}
