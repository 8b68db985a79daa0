/*
 * Loads one data model definition from an XML file and exposes its label, tree settings and typed
 * property list. The constructor resolves the file as home directory + model/service + the given
 * class path + .data.m, parses it with dom4j, then reads the root's class element: label first,
 * tree option next, then each property element. Properties are kept in a map keyed by name that
 * preserves document order, which the SQL builders rely on for column order. The class path is
 * also turned into a flattened name, returned by getClassName and used as the table name.
 */
package com.callavel.data.model;

import com.callavel.migrate.config.SysConfig;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;

public class RestDataModel {
	private String className;
	private String shortClassName;
	private String label;
	private TreeOption treeOption;

	public class Property {
		private String name;
		private String dataType;
		private String label;
		private boolean primary;
		private boolean notNull;
		private boolean unique;
		/**
		 * Default column length when no length attribute is given or it fails to parse.
		 */
		private int size = 255;
		private int decimalDigits = 0;

		Property(String name, String dataType, boolean primary, String label) {
			this.name = name;
			this.dataType = dataType;
			this.primary = primary;
			this.label = label;
			// Scale defaults to 0, is raised to 2 here for Float, Double or Decimal in any case,
			// and a parseable scale attribute later overrides either.
			if ("Float".equalsIgnoreCase(dataType)
					|| "Double".equalsIgnoreCase(dataType)
					|| "Decimal".equalsIgnoreCase(dataType)) {
				this.decimalDigits = 2;
			}
		}

		public String getName() {
			return this.name;
		}

		public String getDataType() {
			return this.dataType;
		}

		public boolean isPrimary() {
			return this.primary;
		}

		public String getLabel() {
			return this.label;
		}

		public boolean isNotNull() {
			return this.notNull;
		}

		public boolean isUnique() {
			return this.unique;
		}

		public int getSize() {
			return this.size;
		}

		public int getDecimalDigits() {
			return this.decimalDigits;
		}
	}

	public class TreeOption {
		// 树相关属性
		private String parentCol;
		/**
		 * Optional path column; may stay null even for a tree.
		 */
		private String pathCol;
		private boolean isTree;

		TreeOption(boolean isTree, String parentCol, String pathCol) {
			this.parentCol = parentCol;
			this.pathCol = pathCol;
			this.isTree = isTree;
		}

		public String getParentCol() {
			return parentCol;
		}

		public String getPathCol() {
			return pathCol;
		}

		public boolean isTree() {
			return isTree;
		}
	}

	// key为属性名
	private Map<String, Property> propertys = new LinkedHashMap<String, Property>();

	/**
	 * Always ends with a separator, so callers can append a relative model path directly.
	 */
	public static String getModelRootPath() {
		String home = SysConfig.getConfig().getHome();
		return home + File.separator + Constants.MODEL_PATH + File.separator;
	}

	/**
	 * Appends __ after every slash-separated segment, the last one included, e.g. sys/user becomes
	 * sys__user__; null gives an empty string.
	 */
	private static String getShortClassName(String className) {
		if (className != null) {
			String[] list = className.split("/");
			if (list.length > 0) {
				StringBuffer ret = new StringBuffer();
				for (int i = 0; i < list.length; i++) {
					ret.append(list[i]);
					ret.append("__");
				}
				return ret.toString();
			}
		}
		return "";
	}

	public RestDataModel(String className) {
		super();
		this.className = className;
		this.shortClassName = getShortClassName(className);
		// Loading happens here, so a missing or malformed file makes construction itself throw.
		this.loadDataModel();
	}

	protected void loadDataModel() {
		String ModelRootPath = RestDataModel.getModelRootPath();
		// className is appended unchanged, so its slashes become subfolders, e.g. sys/user maps to
		// home/model/service/sys/user.data.m.
		File dataFile = new File(ModelRootPath + this.className
				+ Constants.DATA_MODEL_EXT);
		// Checked up front so the error names the full expected path rather than surfacing as a
		// parser failure.
		if (!dataFile.exists()) {
			throw Lang.makeThrow("数据模型%s不存在", dataFile.getAbsolutePath());
		}
		Document doc = readFile(dataFile);
		Element root = doc.getRootElement();
		loadDataModel(root);
	}

	protected void loadDataModel(Element def) {
		// Without a class element nothing is loaded: label, tree option and properties all stay
		// unset.
		Element eleClass = def.element("class");
		if (eleClass != null) {
			loadClass(eleClass);
		}
	}

	protected void loadLabel(Element eleClass){
		Element eleLabel = eleClass.element("label");
		if(eleLabel!=null){
			this.label = eleLabel.getTextTrim();
		}
	}
	
	protected void loadClass(Element eleClass) {
		// Label and tree option are read before properties; loadTreeOption throws when isTree is
		// set but the parent column is missing, aborting before any property is read.
		this.loadLabel(eleClass);
		this.loadTreeOption(eleClass);

		// 加载字段
		List<?> props = eleClass.elements("property");
		if (props != null) {
			for (Object o : props) {
				Element prop = (Element) o;
				String name = prop.attributeValue("name");
				String dataType = prop.attributeValue("dataType");
				String primary = prop.attributeValue("primary");
				String decimalDigits = prop.attributeValue("scale");
				String size = prop.attributeValue("length");
				String notNull = prop.attributeValue("required");
				String unique = prop.attributeValue("unique");
				Element eleLabel = prop.element("label");
				// A missing or blank label element falls back to the property name.
				String label = eleLabel != null ? eleLabel.getTextTrim() : name;
				if (Strings.isEmpty(label)) {
					label = name;
				}
				Property p = new Property(name, dataType,
						"true".equalsIgnoreCase(primary), label);
				// Non-numeric scale or length values are ignored silently, leaving the defaults of
				// length 255 and scale 0 or 2.
				if (!Strings.isEmpty(decimalDigits)) {
					try {
						p.decimalDigits = Integer.parseInt(decimalDigits);
					} catch (Exception e) {

					}
				}
				if (!Strings.isEmpty(size)) {
					try {
						p.size = Integer.parseInt(size);
					} catch (Exception e) {

					}
				}
				// required and unique count only when equal to true ignoring case; absent
				// attributes keep false.
				if (!Strings.isEmpty(notNull)) {
					p.notNull = "true".equalsIgnoreCase(notNull);
				}
				if (!Strings.isEmpty(unique)) {
					p.unique = "true".equalsIgnoreCase(unique);
				}
				// A duplicate name replaces the earlier property but keeps the map's original
				// insertion position.
				this.propertys.put(p.getName(), p);
			}
		}

	}

	protected void loadTreeOption(Element eleClass) {
		// Any isTree value other than true, ignoring case, means not a tree and skips the
		// treeOption element entirely.
		boolean isTree = "true".equalsIgnoreCase(eleClass
				.attributeValue("isTree"));
		String parentCol = null;
		String pathCol = null;
		if (isTree) {
			Element eleTree = eleClass.element("treeOption");
			if (eleTree != null) {
				parentCol = eleTree.attributeValue("parent");
				pathCol = eleTree.attributeValue("path");
			}
			// A tree must name its parent column; the path column is optional.
			if (Strings.isEmpty(parentCol))
				throw Lang.makeThrow("数据对象%s缺少树父列属性定义", this.className);
		}
		// Set for trees and non-trees alike, so isTree can read it once a class element was
		// loaded.
		this.treeOption = new TreeOption(isTree, parentCol, pathCol);
	}

	public static Document readFile(final File file) {
		try {
			SAXReader reader = new SAXReader();
			return reader.read(file);
		} catch (Exception e) {
			// Any parse or IO failure is rethrown as a runtime exception naming the file.
			throw Lang.wrapThrow(e, "数据模型文件%s加载失败",
					new Object[] { file.getAbsolutePath() });
		}
	}
	
	public static void main(String[] args) {
	}

	public Map<String, Property> getPropertys() {
		return propertys;
	}
	
	/**
	 * Returns the first primary property in declaration order, or null when none is marked.
	 */
	public Property getPrimaryProp(){
		for(String key:this.propertys.keySet()){
			Property prop = this.propertys.get(key);
			if(prop.isPrimary()){
				return prop;
			}
		}
		return null;
	}
	
	/**
	 * First property marked unique in declaration order, or null; serves as the fallback key when
	 * no property is primary.
	 */
	public Property getUniqueProp(){
		for(String key:this.propertys.keySet()){
			Property prop = this.propertys.get(key);
			if(prop.isUnique()){
				return prop;
			}
		}
		return null;
	}
	
	/**
	 * Returns the flattened name, not the raw path passed to the constructor.
	 */
	public String getClassName() {
		return shortClassName;
	}

	public Property getProp(String name) {
		return propertys.get(name);
	}

	public boolean isTree() {
		return treeOption.isTree();
	}

	public TreeOption getTreeOption() {
		return treeOption;
	}

	/**
	 * Falls back to the raw class path when the label is missing or blank.
	 */
	public String getLabel() {
		return !Strings.isEmpty(this.label)?this.label:this.className;
	}
}
