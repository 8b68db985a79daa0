/*
 * Replaces rows of one model's table with a batch of records inside a single transaction. execute
 * first deletes each existing row whose key matches a record's key value, using DELETE statements
 * of at most 50 keys each, then inserts each record with its own INSERT. Both statements are built
 * by the inner factories from the model's property list, using Nutz @name placeholders filled from
 * the records; date, time and timestamp strings are converted with DateTimeFormat before binding.
 * The key is the model's primary property, or its unique property when none is primary; with
 * neither, nothing is deleted and records are only inserted.
 */
package com.callavel.db;

import com.callavel.data.model.RestDataModel;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.trans.Atom;
import org.nutz.trans.Trans;

public class UpdateTableData {
	enum SqlType {
		INSERT, UPDATE, DELETE
	}

	protected static Logger logger = Logger
			.getLogger(UpdateTableData.class);

	/**
	 * Caps how many key comparisons one DELETE's where clause holds; larger batches are split into
	 * pages.
	 */
	private static final int DELETE_MAX_SIZE = 50; // where限制（<=50）

	private RestDataModel restDataModel;
	/**
	 * Each record maps property names to values; keys not in the model are never read.
	 */
	private ArrayList<Map<String, ?>> datas;
	private Dao dao;

	class SQLFactory {
		private RestDataModel restDataModel;
		private Map<String, ?> data;
		private SqlType type;
		DateTimeFormat dtf = new DateTimeFormat();

		SQLFactory(RestDataModel restDataModel, Map<String, ?> data,
				SqlType type) {
			this.restDataModel = restDataModel;
			this.data = data;
			this.type = type;
		}

		SQLFactory(RestDataModel restDataModel, Map<String, ?> data) {
			this.restDataModel = restDataModel;
			this.data = data;
			this.type = SqlType.INSERT;
		}

		public String getSQL() {
			if (type == SqlType.INSERT) {
				return getInsertSQL();
			}
			return null;
		}

		public String getInsertSQL() {
			String sql = "INSERT INTO %s (%s) VALUES(%s)";
			StringBuffer colSb = new StringBuffer();
			StringBuffer colValSb = new StringBuffer();
			Map<String, RestDataModel.Property> props = restDataModel.getPropertys();
			for (String key : props.keySet()) {
				RestDataModel.Property prop = props.get(key);
				if (colSb.length() > 0) {
					colSb.append(",");
				}
				if (colValSb.length() > 0) {
					colValSb.append(",");
				}
				colSb.append(prop.getName());
				colValSb.append("@" + prop.getName());
			}
			return String.format(sql, restDataModel.getClassName(),
					colSb.toString(), colValSb.toString());
		}

		public Map<String, Object> getParams() {
			if (type == SqlType.INSERT) {
				return getInsertParams();
			}
			return null;
		}

		/**
		 * Yields a value for each placeholder of getInsertSQL: properties absent from the record
		 * are bound as null, so no placeholder is left unset.
		 */
		public Map<String, Object> getInsertParams() {
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			Map<String, RestDataModel.Property> props = restDataModel.getPropertys();
			for (String key : props.keySet()) {
				RestDataModel.Property prop = props.get(key);
				if (data.containsKey(prop.getName())) {
					Object o = data.get(prop.getName());
					// Only string values are converted; type names are matched case-sensitively,
					// and a string that fails to parse is bound as null rather than aborting the
					// batch.
					if (o instanceof String) {
						String type = prop.getDataType();
						try {
							if ("DateTime".equals(type)) {
								o = this.dtf.parseDateTime((String) o);
							} else if ("Date".equals(type)) {
								o = this.dtf.parseDate((String) o);
							} else if ("Time".equals(type)) {
								o = this.dtf.parseTime((String) o);
							}
						} catch (ParseException e) {
							o = null;
						}
					}
					params.put(key, o);
				} else {
					params.put(key, null);
				}
			}
			return params;
		}
	}

	class DeleteSQLFactory {
		private RestDataModel restDataModel;
		private List<Map<String, ?>> datas;
		private String primaryPropName;

		DeleteSQLFactory(RestDataModel restDataModel,
				List<Map<String, ?>> datas) {
			this.restDataModel = restDataModel;
			this.datas = datas;
			// The key falls back from primary to unique property; if neither exists,
			// primaryPropName stays null.
			RestDataModel.Property prop = restDataModel.getPrimaryProp();
			if (prop == null) {
				prop = restDataModel.getUniqueProp();
			}
			if (prop != null) {
				primaryPropName = prop.getName();
			}
		}

		/**
		 * Ceiling of records / 50, e.g. 120 records give 2 + 1 = 3 pages; 0 without a key, which
		 * makes deleteData issue nothing.
		 */
		public int getPageCount() {
			if (primaryPropName != null) {
				return datas.size() / DELETE_MAX_SIZE
						+ (datas.size() % DELETE_MAX_SIZE > 0 ? 1 : 0);
			}
			return 0;
		}

		public String getSQL(int pageIndex) {
			String sql = "DELETE FROM %s WHERE %s";
			// Page bounds: with 120 records, page 2 covers indexes 100 to 119, the upper bound
			// clamped to the list size.
			int size = (pageIndex + 1) * DELETE_MAX_SIZE;
			if (size > datas.size()) {
				size = datas.size();
			}
			StringBuffer sb = new StringBuffer();
			for (int i = DELETE_MAX_SIZE * pageIndex; i < size; i++) {
				if (sb.length() > 0) {
					sb.append(" or ");
				}
				// Placeholder names use the record's overall index, e.g. id100, so they match the
				// names getParams builds for the same page.
				sb.append(primaryPropName + "=@id" + i);
			}
			return String.format(sql, restDataModel.getClassName(),
					sb.toString());
		}

		public Map<String, Object> getParams(int pageIndex) {
			Map<String, Object> params = new LinkedHashMap<String, Object>();
			int size = (pageIndex + 1) * DELETE_MAX_SIZE;
			if (size > datas.size()) {
				size = datas.size();
			}
			for (int i = DELETE_MAX_SIZE * pageIndex; i < size; i++) {
				// A record missing the key binds null for that placeholder.
				Object o = datas.get(i).get(primaryPropName);
				params.put("id" + i, o);
			}
			return params;
		}
	}

	public UpdateTableData(RestDataModel restDataModel,
			ArrayList<Map<String, ?>> datas, Dao dao) {
		this.restDataModel = restDataModel;
		this.datas = datas;
		this.dao = dao;
	}

	private void deleteData() {
		DeleteSQLFactory delSql = new DeleteSQLFactory(this.restDataModel,
				this.datas);
		int pageCount = delSql.getPageCount();
		for (int i = 0; i < pageCount; i++) {
			Sql sql = Sqls.create(delSql.getSQL(i));
			Map<String, Object> params = delSql.getParams(i);
			for (String key : params.keySet()) {
				sql.params().set(key, params.get(key));
			}
			dao.execute(sql);
			logger.info("删除已有数据," + sql.toString());
		}
	}

	private void insertData(Map<String, ?> data) {
		// A fresh factory per record, because the bound values depend on the record while the SQL
		// text depends only on the model.
		SQLFactory insertSql = new SQLFactory(this.restDataModel, data);
		Sql sql = Sqls.create(insertSql.getSQL());
		Map<String, Object> params = insertSql.getParams();
		for (String key : params.keySet()) {
			sql.params().set(key, params.get(key));
		}
		dao.execute(sql);
		logger.info("插入数据," + sql.toString());
	}

	public void execute() {
		// A null or empty list does nothing, not even the delete.
		if (this.datas != null && this.datas.size() > 0) {
			try {
				logger.info(this.restDataModel.getClassName() + "数据对象数据更新开始......");
				// Trans.exec runs deletes and inserts in one transaction, so a failed insert rolls
				// back the deletes too.
				Trans.exec(new Atom() {
					public void run() {
						// Delete must come first; reversed, it would also remove the freshly
						// inserted rows that share the same keys.
						deleteData();
						for (Map<String, ?> data : datas) {
							insertData(data);
						}
					}
				});
				logger.info(this.restDataModel.getClassName() + "数据对象数据更新完成");
			} catch (RuntimeException e) {
				// Logged here and rethrown so callers still see the failure.
				logger.error("", e);
				throw e;
			}
		}
	}
}
