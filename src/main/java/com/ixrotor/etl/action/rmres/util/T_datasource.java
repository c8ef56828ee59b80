/*
 * Holds one t_datasource record (name, config, update_time and three sys_back strings) with plain
 * getters and setters. The class does no checks, and every field starts as null.
 */
package com.ixrotor.etl.action.rmres.util;

/**
 * <p>Title: t_datasource对应的表属性类 </p>
 * <p>Description: t_datasource对应的表属性类 </p>
 *
 */

public class T_datasource {
	private String name;
	private String config;
	private String update_time;
	private String sys_back1;
	private String sys_back2;
	private String sys_back3;
	
	/**
	 * The no-argument constructor creates an empty instance for setter-based filling.
	 */
	public T_datasource(){}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConfig() {
		return config;
	}

	public void setConfig(String config) {
		this.config = config;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public String getSys_back1() {
		return sys_back1;
	}

	public void setSys_back1(String sys_back1) {
		this.sys_back1 = sys_back1;
	}

	public String getSys_back2() {
		return sys_back2;
	}

	public void setSys_back2(String sys_back2) {
		this.sys_back2 = sys_back2;
	}

	public String getSys_back3() {
		return sys_back3;
	}

	public void setSys_back3(String sys_back3) {
		this.sys_back3 = sys_back3;
	}
}
