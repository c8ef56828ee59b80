/*
 * Starts one ETL run from the command line: it loads the action class named in args[0], builds and
 * registers every adapter given from args[2] onward, then calls execute with args[1] and a new
 * context.
 */
package com.ixrotor.etl;

import com.ixrotor.etl.actionInfo.IETLAction;
import com.ixrotor.etl.iadapterInfo.ISourceAdapter;

/**
 * ETL启动类：创建插件，逐个加入适配器，然后执行。
 * 参数：插件类名 参数串 适配器...，每个适配器为 别名|类型(0输入,1输出)|适配器类名|描述
 */
public class ETLRunner {

	public static void main(String[] args) throws Exception {
		IETLAction action = (IETLAction) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		for (int i = 2; i < args.length; i++) {
			// The limit of four leaves any further '|' inside the description, which matters when
			// that description holds a JDBC url.
			String[] adapter = args[i].split("\\|", 4);
			action.addAdapter(adapter[0], Integer.parseInt(adapter[1]),
					(ISourceAdapter) Class.forName(adapter[2]).getDeclaredConstructor().newInstance(), adapter[3]);
		}
		action.execute(args[1], new ETLContext());
	}
}
