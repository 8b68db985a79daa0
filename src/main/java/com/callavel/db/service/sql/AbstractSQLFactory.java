/*
 * Empty abstract base that ties SQL factories to the ISQLFactory contract.
 */
package com.callavel.db.service.sql;

public abstract class AbstractSQLFactory implements ISQLFactory{
}
