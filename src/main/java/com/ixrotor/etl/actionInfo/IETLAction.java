/*
 * Contract between the runner and an action: ETLRunner calls addAdapter once for each adapter in
 * argument order, then calls execute once with the parameter string.
 */
package com.ixrotor.etl.actionInfo;

import com.ixrotor.etl.ETLContext;
import com.ixrotor.etl.iadapterInfo.ISourceAdapter;

/**
 * ETL插件接口：引擎先用addAdapter交给插件各个适配器(类型0输入，1输出)，再调用execute
 */
public interface IETLAction {

	void addAdapter(String name, int type, ISourceAdapter adapter, String description);

	void execute(String params, ETLContext context) throws Exception;
}
