/*
 * Runs a one-shot data deployment: it waits until the configured database accepts a connection,
 * loads the data models, creates their tables and fills them from JSON init files, then closes the
 * shared Nutz DAO. The constructor does the setup, and execute runs the steps in that order.
 */
package com.callavel.migrate;

import com.callavel.data.model.Constants;
import com.callavel.data.model.ModelUtils;
import com.callavel.data.model.RestDataModel;
import com.callavel.db.UpdateTableData;
import com.callavel.db.createphysicaltable.controller.CreateTableActionController;
import com.callavel.db.util.ConnectionUtil;
import com.callavel.migrate.config.SysConfig;

import java.io.BufferedReader;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.nutz.dao.Dao;
import org.nutz.dao.util.DaoUp;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Streams;

public class Run {
	protected static Logger logger = Logger.getLogger(Run.class);
	private Map<String, RestDataModel> RestDataModelMap;
	private Dao dao;

	Run() {
		// The probe comes first, so an unreachable database fails construction before any model is
		// loaded or the DAO is initialised.
		testDB();
		this.RestDataModelMap = ModelUtils.loadDataObjects(SysConfig.getConfig());
		DaoUp.me().init(SysConfig.getConfig().getDsProperties());
		this.dao = DaoUp.me().dao();
	}

	@SuppressWarnings("resource")
	protected void dispose() {
		DaoUp.me().close();
	}

	public void execute() {
		logger.info("数据部署开始......");
		try {
			createTable();
			updateTableData();
			serverDataInit();
		} finally {
			dispose();
		}
		logger.info("数据部署结束");
	}

	/**
	 * 创建表
	 */
	@SuppressWarnings("resource")
	protected void createTable() {
		try {
			List<RestDataModel> rdms = new ArrayList<RestDataModel>();
			for (String key : this.RestDataModelMap.keySet()) {
				rdms.add(this.RestDataModelMap.get(key));
			}
			if(rdms!=null && rdms.size()>0){
				CreateTableActionController controller = new CreateTableActionController();
				controller.createTablesFromDataModel(rdms);
			}
		} catch (Exception e) {
			logger.error("", e);
			// Rethrowing aborts execute, so updateTableData never runs against tables that were
			// not created.
			throw new RuntimeException(e);
		}
	}

	protected Object loadObjectData(File f) {
		BufferedReader br = null;
		try {
			br = Streams.buffr(Streams.fileInr(f));
			return Json.fromJson(br);
		} finally {
			Streams.safeClose(br);
		}
	}

	protected void updateTableData() {
		for (String dataObjName : this.RestDataModelMap.keySet()) {
			File f = new File(dataObjName);
			// The init file sits in an init folder beside the model file, with the model extension
			// swapped for .json; a model at dir/x with that extension maps to dir/init/x.json.
			f = new File(f.getParent() + File.separator + "init" + File.separator + f.getName().replaceAll(Constants.DATA_MODEL_EXT, ".json"));
			if (f.exists()) {
				Object o = loadObjectData(f);
				// The file must hold a JSON array of objects, since the parsed value is cast to a
				// list of maps.
				new UpdateTableData(this.RestDataModelMap.get(dataObjName), (ArrayList<Map<String, ?>>) o, this.dao).execute();
			}
		}
	}

	protected void serverDataInit() {

	}

	protected void testDB() {
		SysConfig cfg = SysConfig.getConfig();
		int times = 0;
		int max = cfg.getDbConfig().getTestTimes();
		while (true) {
			times++;
			// With max set to 3, attempts run while times is 1 to 3 and the fourth pass throws; a
			// max of zero or less throws before any attempt.
			if (times > max) {
				String s = "连接数据库服务失败,尝试连接" + max + "次";
				logger.error(s);
				throw Lang.makeThrow(s);
			}
			Connection conn = null;
			try {
				logger.info("连接数据库服务探测......");
				conn = ConnectionUtil.getConnectionByJndi(cfg.getDbConfig().getDriverClassName(), cfg.getDbConfig().getUrl(), cfg.getDbConfig().getUsername(), cfg.getDbConfig().getPassword());
			} catch (Exception e1) {
				logger.error("连接数据库服务失败", e1);
			}
			if (conn != null) {
				try {
					// The connection only proves reachability, so it is closed at once.
					conn.close();
				} catch (SQLException e) {
				}
				break;
			}
			try {
				// Waits 30 seconds after each failed attempt; an interrupt ends probing with a
				// wrapped exception.
				Thread.sleep(30000L);
			} catch (InterruptedException e) {
				logger.error("", e);
				throw Lang.wrapThrow(e);
			}
		}
	}

	public static void main(String[] args) {
		PropertyConfigurator.configure("callavel.log.properties");
		new Thread(new Runnable() {
			@Override
			public void run() {
				new Run().execute();
			}
		}).start();
	}
}
