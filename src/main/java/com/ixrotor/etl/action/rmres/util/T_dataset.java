/*
 * Holds one t_dataset record as eight string fields with plain getters and setters. Even
 * update_time is kept as a string, so the caller decides its format. The class does no validation,
 * and every field starts as null.
 */
package com.ixrotor.etl.action.rmres.util;

/**
 * <p>Title: t_dataset对应的表属性类 </p>
 * <p>Description: t_dataset对应的表属性类 </p>
 *
 */

public class T_dataset {
	private String dataset_name;
	private String dataresource_name;
	private String dataset_config_file;
	private String type;
	private String update_time;
	private String sys_back1;
	private String sys_back2;
	private String sys_back3;
	
	/**
	 * The no-argument constructor gives an empty instance whose fields are then filled one by one
	 * through the setters.
	 */
	public T_dataset(){}

	public String getDataset_name() {
		return dataset_name;
	}

	public void setDataset_name(String dataset_name) {
		this.dataset_name = dataset_name;
	}

	public String getDataresource_name() {
		return dataresource_name;
	}

	public void setDataresource_name(String dataresource_name) {
		this.dataresource_name = dataresource_name;
	}

	public String getDataset_config_file() {
		return dataset_config_file;
	}

	public void setDataset_config_file(String dataset_config_file) {
		this.dataset_config_file = dataset_config_file;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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
