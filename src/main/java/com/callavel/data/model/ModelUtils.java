/*
 * Recursively scans the model folder under the configured home and maps each file with the data
 * model extension to a RestDataModel; the public method creates the map and the private walk fills
 * it.
 */
package com.callavel.data.model;

import com.callavel.migrate.config.SysConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModelUtils {
	public static Map<String, RestDataModel> loadDataObjects(SysConfig cfg){
		Map<String, RestDataModel> ret = new HashMap<String, RestDataModel>();
		File dataDir = new File(cfg.getHome()+File.separator+Constants.MODEL_PATH);
		loadDataObjects(dataDir,ret,dataDir.getAbsolutePath());
		return ret;
	}
	private static void loadDataObjects(File dir,Map<String, RestDataModel> datas,String rootPath){
		File[] dataFile = dir.listFiles();
		// listFiles returns null for a missing or unreadable directory, so that case adds nothing.
		if(dataFile==null || dataFile.length<=0)
			return;
		for(int i=0;i<dataFile.length;i++){
			File f = dataFile[i];
			if(f.isDirectory()){
				loadDataObjects(f,datas,rootPath);
			}else if(f.isFile()){
				String name = f.getAbsolutePath();
				if(name.endsWith(Constants.DATA_MODEL_EXT)){
					// Keeps the leading separator: root /h/m and file /h/m/a/B plus the extension
					// give /a/B.
					String clsName = name.substring(rootPath.length(), name.length()-Constants.DATA_MODEL_EXT.length());
					clsName = clsName.replaceAll("\\\\", "/");
					// The key is the absolute file path, not the class name.
					datas.put(name, new RestDataModel(clsName));
				}
			}
		}
	}
}
