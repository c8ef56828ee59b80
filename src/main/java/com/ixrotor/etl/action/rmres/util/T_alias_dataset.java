/*
 * Holds one t_alias_dataset record as seven string fields with plain getters and setters. The
 * class does no validation, conversion or copying, and every field stays null until its setter is
 * called.
 */
package com.ixrotor.etl.action.rmres.util;

/**
 * <p>Title: t_alias_dataset表对应的表属性类 </p>
 * <p>Description: t_alias_dataset表对应的表属性类 </p>
 *
 */
public class T_alias_dataset {
	private String a_name;
    private String datasource_name;
    private String dataset_name;
    private String alias;
    private String sys_back1;
    private String sys_back2;
    private String sys_back3;

    /**
     * The no-argument constructor lets code create an empty instance and fill it field by field
     * through the setters.
     */
    public T_alias_dataset(){}

	public String getA_name() {
		return a_name;
	}
	
	public void setA_name(String a_name) {
		this.a_name = a_name;
	}
	
	public String getDatasource_name() {
		return datasource_name;
	}
	
	public void setDatasource_name(String datasource_name) {
		this.datasource_name = datasource_name;
	}
	
	public String getDataset_name() {
		return dataset_name;
	}
	
	public void setDataset_name(String dataset_name) {
		this.dataset_name = dataset_name;
	}
	
	public String getAlias() {
		return alias;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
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
