/*
 * Keeps physical database tables in line with table definitions and answers metadata questions
 * about existing tables. Definitions arrive directly or as data models converted by
 * dataModel2TableBean. Each definition gets a default schema from the system configuration and is
 * handled alone by createTableFromDifine, which compares the existing table's name, remarks,
 * columns and indexes with the definition. It then creates, rebuilds with a data copy, alters or
 * leaves the table, and records each step in a ResultInfo. Connections come from two static caches
 * shared by all instances, and a cached connection found closed is replaced on the next lookup.
 */
package com.callavel.db.createphysicaltable.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.callavel.data.model.RestDataModel;
import com.callavel.db.createphysicaltable.model.ColumnChangedInfo;
import com.callavel.db.createphysicaltable.model.CreateColumnInfoBean;
import com.callavel.db.createphysicaltable.model.CreateIndexInfoBean;
import com.callavel.db.createphysicaltable.model.CreateTableInfoBean;
import com.callavel.db.createphysicaltable.model.CreateTablesBean;
import com.callavel.db.createphysicaltable.model.IndexDisp;
import com.callavel.db.createphysicaltable.model.ResultInfo;
import com.callavel.db.createphysicaltable.model.TableStatus;
import com.callavel.db.createphysicaltable.util.BeanUtil;
import com.callavel.db.model.Index;
import com.callavel.db.model.Table;
import com.callavel.db.model.TableColumn;
import com.callavel.db.model.exception.SQLExecuteException;
import com.callavel.db.service.AbstractDBService;
import com.callavel.db.service.IDBService;
import com.callavel.db.util.ConnectionUtil;
import com.callavel.migrate.config.SysConfig;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;

public class CreateTableActionController {

    protected static Logger logger = Logger.getLogger(CreateTableActionController.class);
    /**
     * Seeded once when the class loads; it supplies the number at the end of the temporary table
     * names used while rebuilding a table that holds rows, e.g. ORDERS_TMP_123456.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Cache of connections keyed by data source name; it is static, so every instance shares it,
     * and getConnection refills an entry that is missing or closed.
     */
    private static Map<String, Connection> connMap = new HashMap<String, Connection>();
    /**
     * Cache keyed by driver, JNDI name or URL, user and password joined with underscores; it is
     * filled by getConnectionByJndi.
     */
    private static Map<String, Connection> connMapByJndi = new HashMap<String, Connection>();

    /**
     * Drops each table named in the "tables" value and returns one ResultInfo per table. The
     * connection comes from dsDriver plus dsJndi when both keys are present; otherwise dsName must
     * be present. A missing dsUser, dsPassword or dsSchema becomes an empty string. If one drop
     * fails, the loop stops and the exception is rethrown, so no result list is returned for the
     * tables dropped before it.
     */
    public List<ResultInfo> deleteTables(Map params) throws Exception {
        Connection conn = null;
        try {
            String user = params.containsKey("dsUser") ? params.get("dsUser").toString() : "";
            String password = params.containsKey("dsPassword") ? params.get("dsPassword").toString() : "";
            String schema = params.containsKey("dsSchema") ? params.get("dsSchema").toString() : "";
            conn = (params.containsKey("dsJndi") && params.containsKey("dsDriver")) ? getConnectionByJndi(params.get("dsDriver").toString(), params.get("dsJndi").toString(), user, password) : getConnection(params.get("dsName").toString());
            IDBService dbService = AbstractDBService.getService(conn);
            String array = (String) params.get("tables");
            // The value must be a JSON array string such as ["T1","T2"]; each element is read as a
            // table name.
            JSONArray tabs = JSON.parseArray(array);
            List<ResultInfo> results = new ArrayList<ResultInfo>();
            for (int i = 0; i < tabs.size(); i++) {
                String tab = tabs.getString(i);
                ResultInfo resultInfo = new ResultInfo();
                resultInfo.setTableName(tab);
                logger.info("删除表:" + tab);
                dbService.dropTable(conn, schema, tab);
                resultInfo.addActions("删除表" + tab);
                results.add(resultInfo);
            }
            return results;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The closed connection stays in the cache, but getConnection checks isClosed and
            // opens a new one at the next lookup.
            ConnectionUtil.close(conn);
        }
    }

    /**
     * Maps the logical data types of data model properties to the SQL type names written into
     * column definitions; Float and Double both map to float.
     */
    private static final Map<String, String> DBTypes = new HashMap<String, String>();

    static {
        DBTypes.put("String", "VARCHAR");
        DBTypes.put("Integer", "integer");
        DBTypes.put("Long", "bigint");
        DBTypes.put("Float", "float");
        DBTypes.put("Double", "float");
        DBTypes.put("Decimal", "numeric");
        DBTypes.put("DateTime", "timestamp");
        DBTypes.put("Date", "date");
        DBTypes.put("Time", "time");
        DBTypes.put("Blob", "bytea");
    }

    /**
     * Returns the mapped SQL type, or VARCHAR for any type not in the map, null included; e.g.
     * "Boolean" yields VARCHAR.
     */
    private String getDBType(String type) {
        String ret = "VARCHAR";
        if (DBTypes.containsKey(type)) {
            ret = DBTypes.get(type);
        }

        return ret;
    }

    /**
     * Sets both the old and new table name to the class name, so an existing table with that name
     * is matched and no rename is detected. Each property becomes a column with the same old and
     * new name. The column takes its key, not-null and unique flags from the property, its remark
     * from the label, and its SQL type, size and decimal digits as given.
     */
    private CreateTableInfoBean dataModel2TableBean(RestDataModel rdm) {
        CreateTableInfoBean bean = new CreateTableInfoBean();
        bean.setNewTableName(rdm.getClassName());
        bean.setOldTablename(rdm.getClassName());
        bean.setRemarks(rdm.getLabel());

        Map<String, RestDataModel.Property> props = rdm.getPropertys();
        for (String key : props.keySet()) {
            CreateColumnInfoBean colInfoBean = new CreateColumnInfoBean();
            bean.addColumn(colInfoBean);

            RestDataModel.Property prop = props.get(key);
            colInfoBean.setNewColumnName(prop.getName());
            colInfoBean.setOldColumnName(prop.getName());
            colInfoBean.setPrimaryKey(prop.isPrimary());
            colInfoBean.setNotNull(prop.isNotNull());
            colInfoBean.setUnique(prop.isUnique());
            colInfoBean.setRemarks(prop.getLabel());

            colInfoBean.setTypeName(getDBType(prop.getDataType()));
            colInfoBean.setColumnSize(prop.getSize());
            colInfoBean.setDecimalDigits(prop.getDecimalDigits());
        }

        return bean;
    }

    /**
     * Converts every data model first and then passes the whole list on, so all tables share one
     * connection and the results keep input order.
     */
    public List<ResultInfo> createTablesFromDataModel(List<RestDataModel> datas) throws Exception {
        List<CreateTableInfoBean> tabs = new ArrayList<CreateTableInfoBean>();

        for (RestDataModel rdm : datas) {
            tabs.add(dataModel2TableBean(rdm));
        }

        return createTablesFromDefine(tabs);
    }

    /**
     * Applies each definition to the database set in SysConfig and returns one ResultInfo per
     * definition, in input order. createTableFromDifine catches failures for a single table and
     * reports them as status 5. So only errors outside that call, such as opening the connection,
     * are logged and rethrown.
     */
    public List<ResultInfo> createTablesFromDefine(List<CreateTableInfoBean> tabs) throws Exception {
        Connection conn = null;
        try {
            // All three flags are fixed to true: keep existing rows, rebuild the table instead of
            // altering it, and back up a table that holds rows before touching it.
            boolean keepData = true;
            boolean newTable = true;
            boolean backTable = true;

            SysConfig cfg = SysConfig.getConfig();
            String url = cfg.getDbConfig().getUrl();
            String driver = cfg.getDbConfig().getDriverClassName();
            String user = cfg.getDbConfig().getUsername();
            String password = cfg.getDbConfig().getPassword();
            String schema = cfg.getDbConfig().getSchema();

            // The configured URL is passed as the dsJndi argument, so it also becomes part of the
            // cache key.
            conn = getConnectionByJndi(driver, url, user, password);
            IDBService dbService = AbstractDBService.getService(conn);
            List<ResultInfo> results = new ArrayList<ResultInfo>();
            for (CreateTableInfoBean tab : tabs) {
                String s = tab.getSchema();
                // A definition with a null or empty schema takes the configured schema. An
                // explicit schema is left alone, and nothing changes when the configured schema is
                // empty too.
                if (schema != null && !"".equals(schema) && (s == null || "".equals(s))) {
                    tab.setSchema(schema);
                }
                
                ResultInfo info = createTableFromDifine(dbService, conn, tab, keepData, newTable, backTable);
                results.add(info);
            }
            return results;
        } catch (Exception e) {
            logger.error("创建表失败", e);
            throw e;
        } finally {
            ConnectionUtil.close(conn);
        }
    }

    /**
     * Brings one physical table in line with a definition; the ResultInfo's action list records
     * every step taken. A missing table is created with status 2. For an existing table, all
     * differences are collected first. Then the table is reported unchanged with status 3 when
     * nothing differs and newTable is false, rebuilt when newTable is true, or altered in place
     * with status 1. Any exception ends the work with status 5, and the message and, for SQL
     * errors, the statement are recorded.
     */
    private ResultInfo createTableFromDifine(IDBService dbService, Connection conn, CreateTableInfoBean bean, boolean keepData, boolean newTable, boolean backTable) {
        ResultInfo resultInfo = new ResultInfo();
        resultInfo.setTableName(bean.getNewTableName());

        try {
            boolean changed = false;
            // Existence, row count, columns and remarks are all looked up by the old name; the new
            // name only matters once the differences are known.
            boolean existsTable = dbService.existTable(conn, bean.getSchema(), bean.getOldTablename());

            if (existsTable) {
                // Rows are counted once; hasData decides both whether a backup is made and whether
                // rows must be copied or can be dropped.
                boolean hasData = dbService.count(conn, bean.getSchema(), bean.getOldTablename()) > 0;
                List<TableColumn> oldColumns = dbService.getColumns(conn, bean.getSchema(), bean.getOldTablename(), false);
                // This check ignores case, so renaming orders to ORDERS does not count as a change
                // on its own.
                if (!bean.getNewTableName().toUpperCase().equals(bean.getOldTablename().toUpperCase())) {
                    changed = true;
                }

                // 判断表备注是否发生改变
                boolean hasRemarks = dbService.hasRemarks();
                String oldRemarks = dbService.getTableRemarks(conn, bean.getSchema(), bean.getOldTablename());
                // Compared only when the dialect supports remarks, and then the definition's
                // remarks must not be null, since equals is called on them. A null stored remark
                // counts as a change against any definition remark.
                if (hasRemarks && !bean.getRemarks().equals(oldRemarks)) {
                    changed = true;
                }

                // 判断表字段有没有改变
                List<ColumnChangedInfo> changedColumns = getColumnChangedInfos(oldColumns, bean.getColumns(), dbService, false);
                if (changedColumns.size() > 0) {
                    changed = true;
                }

                // 判断索引是否发生改变
                Map<String, Index> oldIndexMap = dbService.getIndexes(conn, bean.getSchema(), bean.getOldTablename());
                List<CreateIndexInfoBean> newIndexList = bean.getIndexes();
                Set<String> newIndexSet = new HashSet<String>();
                List<IndexDisp> changedIndexes = new ArrayList<IndexDisp>();
                for (CreateIndexInfoBean newIndex : newIndexList) {
                    newIndexSet.add(newIndex.getName());
                    Index oldIndex = oldIndexMap.get(newIndex.getName());
                    IndexDisp changedIndex = new IndexDisp();
                    changedIndex.setName(newIndex.getName());
                    changedIndex.setType(newIndex.getType());
                    changedIndex.setFields(newIndex.getFields());
                    if (oldIndex == null) {
                        changedIndex.setStatus(TableStatus.STATUS_ADD);
                        changedIndexes.add(changedIndex);
                        changed = true;
                    } else {
                        if (newIndex.getFields().equalsIgnoreCase(oldIndex.getFields()) && newIndex.getType().equalsIgnoreCase(oldIndex.getType())) {
                            // 没有变化
                        } else {
                            changedIndex.setStatus(TableStatus.STATUS_UPDATE);
                            changedIndexes.add(changedIndex);
                            changed = true;
                        }
                    }
                }

                // 已删除的索引
                for (String oldIndexName : oldIndexMap.keySet()) {
                    if (!newIndexSet.contains(oldIndexName)) {
                        IndexDisp changedIndex = new IndexDisp();
                        changedIndexes.add(0, changedIndex);
                        changedIndex.setName(oldIndexName);
                        changedIndex.setStatus(TableStatus.STATUS_DEL);
                        changed = true;
                    }
                }

                logger.info("newTable:" + newTable + "  keepData:" + keepData + " backTable:" + backTable+"  existsTable:"+existsTable+"  hasData:"+hasData);
                // Even with nothing changed, the table is rebuilt when newTable is true; only with
                // newTable false is it reported as unchanged.
                if (!changed) {
                    if (newTable) {
                        // 删除原表，创建同名新表
                        if (backTable && hasData) {
                            logger.info("备份表");
                            String backTableName = backTable(dbService, conn, bean);
                            resultInfo.addActions("备份表" + bean.getOldTablename()+"为"+backTableName);
                        }

                        // This branch does not return. It falls through to the final return with
                        // no message set and the status left as it was, unless the copy fails.
                        if (keepData && hasData) { //保留原数据
                            logger.info("强制建表：创建同名新表；查出原表数据插入到新表；删除原表");
                            // The old table is renamed out of the way so the new table can take
                            // its name; e.g. ORDERS becomes ORDERS_TMP_123456 while a fresh ORDERS
                            // is created.
                            String tmpTableName = bean.getOldTablename() + "_TMP_" + Math.abs(random.nextInt());
                            dbService.renameTable(conn, bean.getSchema(), bean.getOldTablename(), tmpTableName);
                            resultInfo.addActions("重命名表" + bean.getOldTablename()+"为"+tmpTableName);

                            createNewTable(dbService, conn, bean);
                            resultInfo.addActions("创建新表" + bean.getNewTableName());
                            // A failed copy is recorded as status 4 but does not stop the work.
                            // The temporary table is still dropped in finally, so the old rows
                            // remain only in a backup table, if one was made.
                            try {
                                copyTableData(dbService, conn, tmpTableName, oldColumns, bean);
                                resultInfo.addActions("从" + tmpTableName + "迁移数据到" + bean.getNewTableName());
                            } catch (Exception e) {
                                resultInfo.addActions("从" + tmpTableName + "迁移数据到" + bean.getNewTableName() + "出错，数据丢失");
                                resultInfo.addActions("exception:" + e.getMessage());
                                if(e instanceof SQLExecuteException){
                                    resultInfo.addActions("sql:"+ ((SQLExecuteException)e).getSql());
                                }
                                resultInfo.setStatus(4);
                            } finally {
                                // Errors from dropping the temporary table are swallowed, so the
                                // table may remain and no action is recorded for it.
                                try{
                                    dbService.dropTable(conn, bean.getSchema(), tmpTableName);
                                    resultInfo.addActions("删除表" + tmpTableName);
                                }catch(Exception e1){
                                    
                                }
                            }
                        } else { // 不保留原数据，或者数据为0
                            logger.info("强制建表：删除原表，创建同名新表");

                            // Rows are thrown away here because keepData is false or the table is
                            // empty; when backTable and hasData are both true, the backup made
                            // above still holds them.
                            dbService.dropTable(conn, bean.getSchema(), bean.getOldTablename());
                            resultInfo.addActions("删除原表" + bean.getOldTablename());

                            createNewTable(dbService, conn, bean);
                            resultInfo.addActions("创建新表" + bean.getNewTableName());

                            resultInfo.setMsg("原表" + bean.getNewTableName() + "被删除，同时创建同名新表");
                            resultInfo.setStatus(2);
                            return resultInfo;
                        }
                    } else {
                        logger.info("表" + bean.getNewTableName() + "没有修改");
                        resultInfo.setMsg("表" + bean.getNewTableName() + "没有修改");
                        resultInfo.setStatus(3);
                        return resultInfo;
                    }
                } else {
                    
                    // Stays empty when no backup is made, and then shows as an empty name in the
                    // prompt written when the copy fails.
                    String backTableName = "";
                    if (backTable && hasData) {
                        logger.info("备份表");
                        backTableName = backTable(dbService, conn, bean);
                        resultInfo.addActions("备份表" + bean.getOldTablename()+"为"+backTableName);
                    }

                    if (newTable) { // 原表重命名，创建新表
                        if (keepData && hasData) {
                            logger.info("原表重命名，创建新表；查出原表数据插入到新表；删除原表");
                            String tmpTableName = bean.getOldTablename() + "_TMP_" + Math.abs(random.nextInt());
                            dbService.renameTable(conn, bean.getSchema(), bean.getOldTablename(), tmpTableName);
                            resultInfo.addActions("重命名表" + bean.getOldTablename()+"为"+tmpTableName);

                            createNewTable(dbService, conn, bean);
                            resultInfo.addActions("创建新表" + bean.getNewTableName());
                            try {
                                logger.info("查出原表数据插入到新表开始......");
                                copyTableData(dbService, conn, tmpTableName, oldColumns, bean);
                                resultInfo.addActions("从" + tmpTableName + "迁移数据到" + bean.getNewTableName());
                            } catch (Exception e) {
                                resultInfo.addActions("从" + tmpTableName + "迁移数据到" + bean.getNewTableName() + "出错，数据丢失");
                                resultInfo.addActions("exception:" + e.getMessage());
                                resultInfo.addPrompts("迁移数据到新表" + bean.getNewTableName() + "出错，数据丢失，你可以手动还原备份表" + backTableName + "或迁移数据");
                                if(e instanceof SQLExecuteException){
                                    resultInfo.addActions("sql:"+ ((SQLExecuteException)e).getSql());
                                }
                                resultInfo.setStatus(4);
                                logger.error("从" + tmpTableName + "迁移数据到" + bean.getNewTableName() + "出错，数据丢失\nexception:" + e.getMessage());
                            } finally {
                                try{
                                    dbService.dropTable(conn, bean.getSchema(), tmpTableName);
                                    resultInfo.addActions("删除表" + tmpTableName);
                                }catch(Exception e1){
                                    
                                }
                            }
                        } else { // 不保留原表数据，或者数据为0
                            logger.info("删除原表，创建新表");
                            dbService.dropTable(conn, bean.getSchema(), bean.getOldTablename());
                            resultInfo.addActions("删除原表" + bean.getOldTablename());

                            createNewTable(dbService, conn, bean);
                            resultInfo.addActions("创建新表" + bean.getNewTableName());
                        }

                        resultInfo.setMsg("创建表" + bean.getNewTableName());
                        // Only a status still at 0 becomes 2, so a failed copy keeps its status 4.
                        if(resultInfo.getStatus() ==0){
                            resultInfo.setStatus(2);
                        }
                        return resultInfo;
                    } else {
                        // Alter path: rows are cleared first only when the caller asked not to
                        // keep them.
                        if (hasData && !keepData) {
                            logger.info("清空数据");
                            dbService.clearTableData(conn, bean.getSchema(), bean.getOldTablename());
                            resultInfo.addActions("清空表" + bean.getOldTablename() + "的数据");
                        }

                        logger.info("alter表");
                        if (hasRemarks && !bean.getRemarks().equals(oldRemarks)) {
                            dbService.setTableRemarks(conn, bean.getSchema(), bean.getOldTablename(), bean.getRemarks());
                        }
                        
                        // This comparison trims the names but respects case, unlike the earlier
                        // check. The rename runs before the column and index changes because those
                        // use the new name.
                        if (!bean.getOldTablename().trim().equals(bean.getNewTableName().trim())) {
                            dbService.renameTable(conn, bean.getSchema(), bean.getOldTablename(), bean.getNewTableName());
                            resultInfo.addActions("表" + bean.getOldTablename()+"更名为"+bean.getNewTableName());
                        }

                        if (changedColumns.size() > 0) {
                            // Changes run in list order: additions and updates in definition
                            // order, then deletions of old columns.
                            for (ColumnChangedInfo colChangedInfo : changedColumns) {
                                if (colChangedInfo.getStatus() == TableStatus.STATUS_DEL) {
                                    logger.info("删除字段");
                                    dbService.dropColumn(conn, bean.getSchema(), bean.getNewTableName(), colChangedInfo.getOldColumn().getColumnName(), false);
                                    resultInfo.addActions("删除字段" + bean.getNewTableName()+"."+ colChangedInfo.getOldColumn().getColumnName());
                                } else if (colChangedInfo.getStatus() == TableStatus.STATUS_ADD) {
                                    logger.info("增加字段");
                                    dbService.addColumn(conn, BeanUtil.convertToTableColumn(colChangedInfo.getNewColumn()), bean.getSchema(), bean.getNewTableName());
                                    resultInfo.addActions("增加字段" + bean.getNewTableName()+"."+ colChangedInfo.getNewColumn().getNewColumnName());
                                } else if (colChangedInfo.getStatus() == TableStatus.STATUS_UPDATE) {
                                    logger.info("更新字段");
                                    // modifyColumn gets both the existing column metadata and the
                                    // new definition converted to a TableColumn.
                                    dbService.modifyColumn(conn, bean.getSchema(), bean.getNewTableName(), colChangedInfo.getOldColumn(), BeanUtil.convertToTableColumn(colChangedInfo.getNewColumn()));
                                    resultInfo.addActions("更新字段" + bean.getNewTableName()+"."+ colChangedInfo.getNewColumn().getNewColumnName());
                                }
                            }
                        }

                        if (changedIndexes.size() > 0) {
                            for (IndexDisp indexDisp : changedIndexes) {
                                if (indexDisp.getStatus() == TableStatus.STATUS_ADD) {
                                    dbService.createIndex(conn, bean.getSchema(), bean.getNewTableName(), indexDisp.getName(), indexDisp.getType(), indexDisp.getFields());
                                    resultInfo.addActions("增加索引" + indexDisp.getName());
                                } else if (indexDisp.getStatus() == TableStatus.STATUS_DEL) {
                                    dbService.dropIndex(conn, bean.getSchema(), bean.getNewTableName(), indexDisp.getName());
                                    resultInfo.addActions("删除索引" + indexDisp.getName());
                                } else if (indexDisp.getStatus() == TableStatus.STATUS_UPDATE) {
                                    // An updated index is dropped and created again under the same
                                    // name instead of being altered.
                                    dbService.dropIndex(conn, bean.getSchema(), bean.getNewTableName(), indexDisp.getName());
                                    dbService.createIndex(conn, bean.getSchema(), bean.getNewTableName(), indexDisp.getName(), indexDisp.getType(), indexDisp.getFields());
                                    resultInfo.addActions("修改索引" + indexDisp.getName());
                                }
                            }
                        }

                        resultInfo.setStatus(1);
                        resultInfo.setMsg("更新表" + bean.getNewTableName());
                        return resultInfo;
                    }
                }
            } else {
                logger.info("物理数据库中不存在表" + bean.getOldTablename() + "，创建表");
                createNewTable(dbService, conn, bean);
                resultInfo.setMsg("创建表" + bean.getOldTablename());
                resultInfo.addActions("创建表" + bean.getOldTablename());
                resultInfo.setStatus(2);
                return resultInfo;
            }
        } catch (Exception e) {
            // A failure at any point, even partway through a rebuild, gives status 5; actions
            // recorded before it are kept, so the list shows how far the work got.
            e.printStackTrace();
            resultInfo.setStatus(5);
            resultInfo.setMsg("出现异常");
            resultInfo.addActions("exception: " + e.getMessage());
            if(e instanceof SQLExecuteException){
                resultInfo.addActions("sql: "+ ((SQLExecuteException)e).getSql());
            }
        }
        return resultInfo;
    }

    /**
     * Builds a Table from the definition's schema, new name, remarks and converted columns, with
     * primary key columns taken from the column definitions, and creates it. Only after that are
     * the defined indexes created, since an index needs its table to exist. An index failure
     * propagates after the table already exists.
     */
    private void createNewTable(IDBService dbService, Connection conn, CreateTableInfoBean bean) throws Exception {
        Table table = new Table();
        table.setSchema(bean.getSchema());
        table.setTableName(bean.getNewTableName());
        table.setRemarks(bean.getRemarks());

        List<CreateColumnInfoBean> columns = bean.getColumns();

        for (CreateColumnInfoBean col : columns) {
            table.getColumns().add(BeanUtil.convertToTableColumn(col));
        }
        table.setPkColumns(BeanUtil.convertToTablePKColumns(columns));
        dbService.createTable(conn, table);

        for (CreateIndexInfoBean index : bean.getIndexes()) {
            dbService.createIndex(conn, bean.getSchema(), bean.getNewTableName(), index.getName(), index.getType(), index.getFields());
        }
    }

    /**
     * Pairs each defined column with the old column whose name equals its old name, ignoring case,
     * and copies rows from the temporary table for those pairs only. E.g. old columns ID and NAME
     * with definitions id→id, name→full_name and age→age give fromColumns [ID, NAME] and toColumns
     * [id, full_name], and age gets no copied values. Both tables use the definition's schema.
     */
    private void copyTableData(IDBService dbService, Connection conn, String tmpTableName, List<TableColumn> oldColumns, CreateTableInfoBean bean) throws Exception {
        // 查出原表数据插入到新表
        List<String> toColumns = new ArrayList<String>();
        List<String> fromColumns = new ArrayList<String>();
        List<CreateColumnInfoBean> createColumns = bean.getColumns();
        for (CreateColumnInfoBean createColumnInfoBean : createColumns) {
            for(TableColumn oldColumn : oldColumns){
                if(createColumnInfoBean.getOldColumnName().toUpperCase().equals(oldColumn.getColumnName().toUpperCase())){
                    toColumns.add(createColumnInfoBean.getNewColumnName());
                    fromColumns.add(oldColumn.getColumnName());
                    break;
                }
            }
        }

        logger.info("迁移数据:toColumns--" + toColumns + ",oldColumns.length:" + oldColumns.size());
        dbService.copyTableData(conn, bean.getSchema(), tmpTableName, fromColumns, bean.getSchema(), bean.getNewTableName(), toColumns);
    }

    /**
     * Copies the old table under the first free name of the form OLD_BACK_n, starting at n=1; e.g.
     * if ORDERS_BACK_1 and ORDERS_BACK_2 exist, ORDERS_BACK_3 is used. The loop ends only when a
     * free name is found. The service must be an AbstractDBService, because the copy and SQL-name
     * helpers are called on that type.
     */
    private String backTable(IDBService dbService, Connection conn, CreateTableInfoBean bean) throws Exception {
        AbstractDBService aDBService = (AbstractDBService) dbService;
        String oldSQlTableName = aDBService.getSQLTableName(bean.getSchema(), bean.getOldTablename());
        String backTableName = "";

        int i = 1;
        while (true) {
            backTableName = bean.getOldTablename() + "_BACK_" + i;
            if (!aDBService.existTable(conn, bean.getSchema(), backTableName)) {
                aDBService.createTableFromTable(conn, oldSQlTableName, aDBService.getSQLTableName(bean.getSchema(), backTableName), true, false);
                break;
            }
            i++;
        }
        return backTableName;
    }

    /**
     * Matches existing columns by upper-cased name against definitions by upper-cased old name. A
     * definition with no matching existing column is an addition. A matched pair is an update when
     * name, type, size or decimal digits, or primary key differ, or for non-key columns when
     * not-null, unique or remarks differ. An existing column with no definition is a deletion.
     * Additions and updates follow definition order and deletions come last; with containNoChange,
     * unchanged pairs are included with no status set.
     */
    private List<ColumnChangedInfo> getColumnChangedInfos(List<TableColumn> oldList, List<CreateColumnInfoBean> newList, IDBService dbService, boolean containNoChange) {
        boolean hasRemarks = dbService.hasRemarks();
        List<ColumnChangedInfo> changedList = new ArrayList<ColumnChangedInfo>();
        HashMap<String, TableColumn> oldMap = new HashMap<String, TableColumn>();
        for (TableColumn col : oldList) {
            oldMap.put(col.getColumnName().toUpperCase(), col);
        }

        HashMap<String, CreateColumnInfoBean> newMap = new HashMap<String, CreateColumnInfoBean>();
        for (CreateColumnInfoBean col : newList) {
            newMap.put(col.getOldColumnName().toUpperCase(), col);
        }

        for (CreateColumnInfoBean col : newList) {
        	if (!oldMap.containsKey(col.getOldColumnName().toUpperCase())) {
                ColumnChangedInfo info = new ColumnChangedInfo();
                info.setStatus(TableStatus.STATUS_ADD); // 增加字段
                info.setNewColumn(col);
                changedList.add(info);
            } else { // 更新字段
                TableColumn oldCol = oldMap.get(col.getOldColumnName().toUpperCase());
                boolean changed = false;

                // The rename check respects case here, so id→ID counts as a change.
                if (!col.getNewColumnName().equals(col.getOldColumnName())) {
                    changed = true;
                } else if (oldCol.getTypeName().toUpperCase().equals("NUMBER") && oldCol.getColumnSize() == 22 && oldCol.getDecimalDigits() == 0 && col.getTypeName().toUpperCase().equals("INTEGER")) {
                    changed = false;
                } else if (!col.getTypeName().toUpperCase().equals(oldCol.getTypeName().toUpperCase())) {
                    changed = true;
                } else if (dbService.isVisibleColumnSize(oldCol.getTypeName())) {
                    if (col.getDecimalDigits() != oldCol.getDecimalDigits()) {
                        changed = true;
                    } else if (col.getColumnSize() != oldCol.getColumnSize()) {
                        changed = true;
                    }
                }

                // These checks run after the type checks and can still mark the column changed. A
                // primary key column skips the not-null, unique and remark checks.
                if (col.isPrimaryKey() != oldCol.isPrimaryKey()) {
                    changed = true;
                }
                if (!col.isPrimaryKey() && col.isNotNull() != oldCol.isNotNull()) {
                    changed = true;
                }
                if (!col.isPrimaryKey() && col.isUnique() != oldCol.isUniqueKey()) {
                    changed = true;
                }
                // When the dialect supports remarks, non-key definitions must have non-null
                // remarks, since equals is called on them.
                if(hasRemarks && !col.isPrimaryKey() && !col.getRemarks().equals(oldCol.getRemarks())){
                    changed = true;
                }
                if (changed || containNoChange) {
                    ColumnChangedInfo info = new ColumnChangedInfo();
                    if (changed) {
                        info.setStatus(TableStatus.STATUS_UPDATE);
                    }

                    info.setNewColumn(col);
                    info.setOldColumn(oldCol);
                    changedList.add(info);
                }
            }
        }

        for (TableColumn col : oldList) {
            if (!newMap.containsKey(col.getColumnName().toUpperCase())) { // 删除字段
                ColumnChangedInfo info = new ColumnChangedInfo();
                info.setStatus(TableStatus.STATUS_DEL);
                info.setOldColumn(col);
                changedList.add(info);
            }
        }

        return changedList;
    }

    // ------------------------------------------------------------------------------------------
    // 单个表信息获取（单个表专用接口）
    // ------------------------------------------------------------------------------------------
    public List<TableColumn> getColumns(String schemaName, String tableName, String jndiName) {
        Connection conn = null;
        try {
            conn = getConnection(jndiName);
            IDBService dbService = AbstractDBService.getService(conn);
            List<TableColumn> cols = dbService.getColumns(conn, schemaName, tableName, false);
            return cols;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            ConnectionUtil.close(conn);
        }
    }

    /**
     * Returns the table remark, turning null into an empty string; errors are rethrown after the
     * connection is closed.
     */
    public String getTableRemarks(String schema, String tableName, String jndiName) throws Exception {
        Connection conn = null;
        try {
            conn = getConnection(jndiName);
            IDBService dbService = AbstractDBService.getService(conn);
            String tableRemarks = dbService.getTableRemarks(conn, schema, tableName);
            tableRemarks = tableRemarks == null ? "" : tableRemarks;
            return tableRemarks;
        } catch (Exception e) {
            throw e;
        } finally {
            ConnectionUtil.close(conn);
        }
    }

    /**
     * Returns the existing indexes as the service maps them, keyed by index name in the way
     * createTableFromDifine reads them; the connection is not closed here and stays in the cache.
     */
    public Map<String, Index> getIndexes(String schema, String tableName, String jndiName) throws Exception {
        Connection conn = getConnection(jndiName);
        IDBService dbService = AbstractDBService.getService(conn);
        return dbService.getIndexes(conn, schema, tableName);
    }

    // ------------------------------------------------------------------------------------------
    // 批量表信息获取（批量表专用接口）
    // ------------------------------------------------------------------------------------------
    public List<List<TableColumn>> getMultiColumns(String[] schemas, String[] tables, String jndiName) throws Exception {
        Connection conn = null;
        try {
            conn = getConnection(jndiName);
            IDBService dbService = AbstractDBService.getService(conn);
            List<List<TableColumn>> multCols = new ArrayList<List<TableColumn>>();
            for (int i = 0; i < tables.length; i++) {
                if (dbService.existTable(conn, schemas[i], tables[i])) {
                    List<TableColumn> cols = dbService.getColumns(conn, schemas[i], tables[i], false);
                    multCols.add(cols);
                } else {
                    multCols.add(new ArrayList<TableColumn>());
                }
            }
            return multCols;
        } catch (Exception e) {
            throw e;
        } finally {
            ConnectionUtil.close(conn);
        }
    }

    // ------------------------------------------------------------------------------------------
    // 一般公用接口
    // ------------------------------------------------------------------------------------------
    public boolean existTable(String schemaName, String tableName, String jndiName) {
        Connection conn = null;
        try {
            conn = getConnection(jndiName);
            IDBService dbService = AbstractDBService.getService(conn);
            boolean exist = dbService.existTable(conn, schemaName, tableName);
            return exist;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            ConnectionUtil.close(conn);
        }
    }

    /**
     * Returns the service's regular expression for types that show a column size, chosen by
     * database type name, or null on error. The public getColumnChangedInfos applies it with
     * String.matches, which must match the whole upper-cased type name.
     */
    public String visibleColumnSizePattern(String dbtype) {
        try {
            String pattern = AbstractDBService.getService(dbtype).getVisibleColumnSizePattern();
            return pattern;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The connection is taken from the cache and left open there.
     */
    public String getDriverName(String jndiName) {
        try {
            Connection conn = getConnection(jndiName);
            return conn.getMetaData().getDriverName();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the cached connection for this mix of driver, JNDI name, user and password, and
     * opens a new one through ConnectionUtil when none is cached or the cached one is closed. The
     * entry is read back from the map after any refill, so the caller always gets the stored
     * instance.
     */
    public Connection getConnectionByJndi(String driver, String dsJndi, String user, String password) throws Exception {
        String key = driver + "_" + dsJndi + "_" + user + "_" + password;
        Connection conn = connMapByJndi.get(key);
        if (conn == null || conn.isClosed()) {
            connMapByJndi.put(key, ConnectionUtil.getConnectionByJndi(driver, dsJndi, user, password));
        }
        return connMapByJndi.get(key);
    }

    /**
     * Same caching as getConnectionByJndi, keyed only by data source name.
     */
    public Connection getConnection(String dsName) throws Exception {
        Connection conn = connMap.get(dsName);
        if (conn == null || conn.isClosed()) {
            connMap.put(dsName, ConnectionUtil.getConnectionByDsName(dsName));
        }
        return connMap.get(dsName);
    }

    /**
     * Does the same comparison as the private getColumnChangedInfos, with two differences. Old and
     * new names are compared ignoring case, so id→ID is not a rename. Whether size and decimal
     * digits are compared depends on the upper-cased old type name matching
     * visibleColumnSizePattern, not on asking the service. The connection for jndiName is used
     * only to ask whether remarks are supported.
     */
    public List<ColumnChangedInfo> getColumnChangedInfos(List<TableColumn> oldList, List<CreateColumnInfoBean> newList, boolean containNoChange, CreateTablesBean bean, String visibleColumnSizePattern, String jndiName) throws Exception {
        Connection conn = getConnection(jndiName);
        boolean hasRemarks = AbstractDBService.getService(conn).hasRemarks();

        List<ColumnChangedInfo> changedList = new ArrayList<ColumnChangedInfo>();
        HashMap<String, TableColumn> oldMap = new HashMap<String, TableColumn>();
        for (TableColumn col : oldList) {
            oldMap.put(col.getColumnName().toUpperCase(), col);
        }

        HashMap<String, CreateColumnInfoBean> newMap = new HashMap<String, CreateColumnInfoBean>();
        for (CreateColumnInfoBean col : newList) {
            newMap.put(col.getOldColumnName().toUpperCase(), col);
        }

        for (CreateColumnInfoBean col : newList) {
            String oldColumnName = col.getOldColumnName();
            if (!(oldMap.containsKey(oldColumnName.toUpperCase()))) {
                ColumnChangedInfo info = new ColumnChangedInfo();
                info.setStatus(TableStatus.STATUS_ADD); // 增加字段
                info.setNewColumn(col);
                changedList.add(info);
            } else { // 更新字段
                TableColumn oldCol = oldMap.get(col.getOldColumnName().toUpperCase());
                boolean changed = false;

                if (!col.getNewColumnName().toUpperCase().equals(col.getOldColumnName().toUpperCase())) {
                    changed = true;
                } else if (oldCol.getTypeName().toUpperCase().equals("NUMBER") && oldCol.getColumnSize() == 22 && oldCol.getDecimalDigits() == 0 && col.getTypeName().toUpperCase().equals("INTEGER")) {
                    changed = false;
                } else if (!col.getTypeName().toUpperCase().equals(oldCol.getTypeName().toUpperCase())) {
                    changed = true;
                } else if (oldCol.getTypeName().toUpperCase().matches(visibleColumnSizePattern)) {
                    if (col.getDecimalDigits() != oldCol.getDecimalDigits()) {
                        changed = true;
                    } else if (col.getColumnSize() != oldCol.getColumnSize()) {
                        changed = true;
                    }
                }

                if (col.isPrimaryKey() != oldCol.isPrimaryKey()) {
                    changed = true;
                }
                if (!col.isPrimaryKey() && col.isNotNull() != oldCol.isNotNull()) {
                    changed = true;
                }
                if (!col.isPrimaryKey() && col.isUnique() != oldCol.isUniqueKey()) {
                    changed = true;
                }
                if(hasRemarks && !col.isPrimaryKey() && !col.getRemarks().equals(oldCol.getRemarks())){
                    changed = true;
                }
                if (changed || containNoChange) {
                    ColumnChangedInfo info = new ColumnChangedInfo();
                    if (changed) {
                        info.setStatus(TableStatus.STATUS_UPDATE);
                    }

                    info.setNewColumn(col);
                    info.setOldColumn(oldCol);
                    changedList.add(info);
                }
            }
        }

        for (TableColumn col : oldList) {
            if (!newMap.containsKey(col.getColumnName().toUpperCase())) { // 删除字段
                ColumnChangedInfo info = new ColumnChangedInfo();
                info.setStatus(TableStatus.STATUS_DEL);
                info.setOldColumn(col);
                changedList.add(info);
            }
        }
        return changedList;
    }

}
