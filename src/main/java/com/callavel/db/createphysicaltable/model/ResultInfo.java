/*
 * Outcome of processing one table: its name, a status code, a message, and two lists of action and
 * prompt strings. The lists start empty and grow through addActions and addPrompts, and the
 * getters return the live lists, so a caller that changes them changes this result.
 */
package com.callavel.db.createphysicaltable.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 建表结果：status为1更新表、2创建表、3没有修改、4迁移数据出错、5出现异常
 */
public class ResultInfo {
	private String tableName;
	/**
	 * Defaults to 0, which matches none of the codes listed above until setStatus is called.
	 */
	private int status;
	private String msg;
	/**
	 * 执行的操作
	 */
	private List<String> actions = new ArrayList<>();
	/**
	 * 给用户的提示
	 */
	private List<String> prompts = new ArrayList<>();

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public List<String> getActions() {
		return actions;
	}

	public void addActions(String action) {
		actions.add(action);
	}

	public List<String> getPrompts() {
		return prompts;
	}

	public void addPrompts(String prompt) {
		prompts.add(prompt);
	}
}
