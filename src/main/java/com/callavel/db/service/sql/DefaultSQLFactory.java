/*
 * Abstract subclass of AbstractSQLFactory declaring no members; concrete subclasses supply the
 * behaviour.
 */
package com.callavel.db.service.sql;

public abstract class DefaultSQLFactory extends AbstractSQLFactory{
}
