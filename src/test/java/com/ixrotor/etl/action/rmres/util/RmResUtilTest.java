/*
 * Checks RmResUtil.reomveComplex, which moves a report resource under a given folder. The moved
 * row is expected to get a new id, the folder as father, the folder's grade path extended by the
 * folder id, and the new id in place of the old one in the raq file name inside both paths. A
 * folder id with no row must raise a RuntimeException whose message names that id.
 */
package com.ixrotor.etl.action.rmres.util;

import static com.ixrotor.etl.TestSupport.*;
import static org.junit.Assert.*;

import com.ixrotor.common.util.Base64Util;
import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;

import java.sql.Connection;

import org.junit.Test;

public class RmResUtilTest {

	/**
	 * Report 11 of type 18 carries its file name 11.raq twice: Base64-encoded in the raq parameter
	 * of res_path, and plainly in res_server_path.
	 */
	private static ResInfo complex() {
		ResInfo ri = new ResInfo();
		ri.setResID(11);
		ri.setResType(18);
		ri.setResName("Sales report");
		ri.setResPath("/reportJsp/showReport.jsp?id=1&raq=" + Base64Util.Base64Encode("11.raq") + "&mode=view");
		ri.setResServerPath("/mis2/reportcenter/res/11.raq");
		return ri;
	}

	@Test
	public void placesComplexReportUnderFolderWithNewId() throws Exception {
		Connection conn = connect(newDb());
		conn.createStatement().execute("insert into t_res(res_id,res_fatherid,res_type,res_name,res_gradepath) values(20,5,256,'Box','5')");
		new RmResUtil().reomveComplex(conn, complex(), "20");
		// Traced: folder 20 has grade path "5", so the report gets father 20 and grade path
		// "5,20", and 11.raq becomes 1001.raq in both paths.
		assertEquals("1001;20;5,20;/reportJsp/showReport.jsp?id=1&raq=" + Base64Util.Base64Encode("1001.raq")
				+ "&mode=view;/mis2/reportcenter/res/1001.raq", query(conn,
				"select concat_ws(';',res_id,res_fatherid,res_gradepath,res_path,res_server_path) from t_res where res_type=18"));
	}

	@Test
	public void refusesFolderThatDoesNotExist() throws Exception {
		try {
			// The fresh database has no row 99, so the call must throw before fail() is reached.
			new RmResUtil().reomveComplex(connect(newDb()), complex(), "99");
			fail();
		} catch (RuntimeException e) {
			assertEquals("资源ID为99的目录不存在", e.getMessage());
		}
	}
}
