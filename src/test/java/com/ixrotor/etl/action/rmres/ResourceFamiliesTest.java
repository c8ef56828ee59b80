/*
 * Drives the servlet's exportResourceAction and importResourceAction over one family of resource
 * types per test, then checks zip entries, imported rows and written files. res and files build
 * the source rows and application folder by hand. exportImport exports the chosen ids to out.zip,
 * switches useApp to a new database holding only folder 5 and a new app2 folder, and imports the
 * zip there with sameName true. Imported resources get ids from 1001 upward, and the assertions
 * spell those ids out.
 */
package com.ixrotor.etl.action.rmres;

import static com.ixrotor.etl.TestSupport.*;
import static org.junit.Assert.*;

import com.ixrotor.common.util.Base64Util;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each family of resource types exported and imported through the servlet. */
public class ResourceFamiliesTest {
	/**
	 * The resource folder under the application root. "/" + R forms the paths stored in rows and
	 * report files.
	 */
	private static final String R = "mis2/reportcenter/res/";
	/**
	 * Minimal report content that files() writes for any .raq path.
	 */
	private static final String RAQ = "<report rows='1' cols='1'/>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File app, app2;
	private Connection src, dst;
	/**
	 * Entry names of the zip exported last, filled by exportImport and checked by assertZipped.
	 */
	private List<String> zipped = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = tmp.newFolder("app");
		String url = newDb();
		src = connect(url);
		// The one database serves both as the application database and as the export source.
		useApp(app, url);
	}

	/**
	 * Inserts a row with father 0 and name "R" + id. path goes to res_path, server goes to
	 * res_server_path, and the other columns are fixed.
	 */
	private void res(int id, int type, String path, String server) throws Exception {
		src.createStatement().execute("insert into t_res(res_id,res_order,res_fatherid,res_type,res_name,res_des,res_path,Res_HasPostil,"
				+ "res_isabsolute,res_isleaf,res_ismenu,res_creator,res_isencodepath,res_appointresid,res_gradepath,res_isinherit,sys_statu,"
				+ "res_hasarg,res_showleaf,res_openwith,res_urltarget,res_createdate,res_modifydate,res_modifyuser,res_alias,res_domain_id,"
				+ "res_server_path) values(" + id + ",1,0," + type + ",'R" + id + "','','" + path + "','',0,1,1,'',0,0,'',0,0,0,0,0,'','','','','',0,'"
				+ server + "')");
	}

	private void files(String... paths) throws Exception {
		for (String path : paths) {
			// Each file other than a .raq holds its own path as text, so after import a test can
			// tell which source file a copy came from.
			write(app, path, path.endsWith(".raq") ? RAQ : path, "UTF-8");
		}
	}

	/** Exports the resources, imports the zip under folder 5 of a new database and application folder. */
	private void exportImport(String ids) throws Exception {
		// Runs select 1, which changes nothing, and expects the import to succeed.
		assertEquals("{\"retValue\":0}", exportImport(ids, "select 1"));
	}

	/** The same, with the SQL run on the new database before the import; answers the import's reply. */
	private String exportImport(String ids, String targetSql) throws Exception {
		// The export writes out.zip straight into the temporary root, with isTime 0.
		assertEquals("{\"retValue\":0}", post("action", "exportResourceAction", "resourceId", ids, "targetZipDir",
				tmp.getRoot().getPath(), "targetZipName", "out", "isTime", "0"));
		File zip = new File(tmp.getRoot(), "out.zip");
		try (ZipFile zf = new ZipFile(zip)) {
			zipped = Collections.list(zf.entries()).stream().map(e -> e.getName()).collect(Collectors.toList());
		}
		// tmp.newFolder refuses a name that already exists, so exportImport can run only once per
		// test.
		app2 = tmp.newFolder("app2");
		String url2 = newDb();
		dst = connect(url2);
		addFolder(dst, 5);
		// targetSql runs after folder 5 exists and before the import, so a test can take an id the
		// import would want.
		dst.createStatement().execute(targetSql);
		// From here on, the servlet works against app2 and the new database.
		useApp(app2, url2);
		return post("action", "importResourceAction", "sourceFilePath", zip.getPath(), "resourceDir", "5", "sameName", "true");
	}

	private void assertZipped(String... paths) {
		for (String path : paths) {
			assertTrue(path + " in " + zipped, zipped.contains(path));
		}
	}

	private void assertImported(String... paths) {
		for (String path : paths) {
			assertTrue(path, new File(app2, path).isFile());
		}
	}

	@Test
	public void reportsTravelWithTheirFilesRenamedToNewIds() throws Exception {
		// complex report 2 becomes 1002: its id lies in "/mis2/" and inside the new id
		res(2, 18, "/reportJsp/showReport.jsp?raq=" + Base64Util.Base64Encode("2.raq") + "&mode=view", "/" + R + "2.raq");
		write(app, R + "2.raq", "<report rows='3' cols='2'><backGraph url='/" + R + "bg.jpg'/><subReport name='s' url='/detail.raq' urlType='0'/>"
				+ "<subReport name='e' url='/" + R + "sub/expr.raq' urlType='1'/><cell row='1' col='1' type='-63' value='/" + R + "logo.png'/>"
				+ "<cell row='1' col='2' type='-61' merged='1,2,2,2' graphParam='T;/" + R + "flexdesigner/reportFiles/complex/2.xml;p'/>"
				+ "<cell row='3' col='1' type='0' graphType='0' graphUrl='/" + R + "chart.jpg'/></report>", "UTF-8");
		files(R + "bg.jpg", R + "logo.png", R + "chart.jpg", R + "flexdesigner/reportFiles/detail.raq", R + "sub/expr.raq",
				R + "flexdesigner/reportFiles/complex/2.xml", R + "2_arg.json", "mis2/flexdesigner/cssFiles/(2.raq).xml");
		// Types 12, 13, 14, 17, 10009 and 18 each get a resource, and 27 is a second type 18
		// report with no side files.
		res(1, 12, "/fast.jsp?res=1", "/" + R + "1.raq");
		res(23, 13, "/free.jsp?raq=" + Base64Util.Base64Encode("23.raq"), "/" + R + "23.raq");
		res(24, 14, "/pivot.jsp?res=24", "/" + R + "24.raq");
		res(25, 17, "/combine.jsp?xml_name=" + Base64Util.Base64Encode("25.xml"), "/" + R + "25.raq");
		res(26, 10009, "/mobile.jsp?raq=" + Base64Util.Base64Encode("26.raq"), "/" + R + "26.raq");
		res(27, 18, "/reportJsp/complex.jsp?id=27", "/" + R + "27.raq");
		files(R + "1.raq", R + "1_arg.json", R + "1.xml", R + "1_graph.xml");
		// Resources 23 to 26 each get a raq, an xml, an arg json, a graph xml and a css named
		// after the raq, and the asserts show which of these each type takes along.
		for (int id = 23; id <= 26; id++) {
			files(R + id + ".raq", R + id + "_arg.json", R + id + ".xml", R + id + "_graph.xml", "mis2/flexdesigner/cssFiles/(" + id + ".raq).xml");
		}
		// pivot and combine with a background, downloaded before their css file is looked up; pictures given by bare
		// file name lie in the resource folder, and a picture cell may be empty
		write(app, R + "24.raq", "<report rows='1' cols='1'><backGraph url='pivotbg.jpg'/><cell row='1' col='1' type='-63' value='pivotpic.png'/></report>", "UTF-8");
		write(app, R + "25.raq", "<report rows='1' cols='1'><backGraph url='/" + R + "combbg.jpg'/><cell row='1' col='1' type='-63' value='combpic.png'/></report>", "UTF-8");
		write(app, R + "1.raq", "<report rows='1' cols='1'><backGraph url='fastbg.jpg'/><cell row='1' col='1' type='-63' value='fastpic.png'/></report>", "UTF-8");
		write(app, R + "26.raq", "<report rows='1' cols='2'><backGraph url='mobbg.jpg'/><cell row='1' col='1' type='-63'/>"
				+ "<cell row='1' col='2' type='-63' value='mobpic.png'/></report>", "UTF-8");
		// Resource 23 gets a css named by its id, and resource 25 gets one whose saveName and
		// saveXml hold its id.
		write(app, "mis2/flexdesigner/cssFiles/23.xml", "<css/>", "UTF-8");
		write(app, "mis2/flexdesigner/cssFiles/25.xml", "<c><config><saveName saveRqName='25'/><saveXml saveXmlName='25'/></config></c>", "UTF-8");
		// Resource 26's css also lies in the singular cssFile folder, and only that copy is
		// expected after import.
		files(R + "pivotbg.jpg", R + "combbg.jpg", R + "pivotpic.png", R + "combpic.png", R + "fastbg.jpg", R + "fastpic.png", R + "mobbg.jpg", R + "mobpic.png", R + "27.raq", "mis2/flexdesigner/cssFile/(26.raq).xml");
		// The seven resources 1, 2, 23, 24, 25, 26 and 27 become 1001 to 1007 in that order.
		exportImport("1,2,23,24,25,26,27");

		// Report 2's sub reports are both zipped under flexdesigner/reportFiles, '/detail.raq'
		// given with urlType 0 as well as sub/expr.raq given with urlType 1.
		assertZipped(R + "2.raq", R + "flexdesigner/reportFiles/detail.raq", R + "flexdesigner/reportFiles/expr.raq", R + "bg.jpg",
				R + "logo.png", R + "chart.jpg", R + "flexdesigner/reportFiles/complex/2.xml", R + "2_arg.json",
				"mis2/flexdesigner/cssFiles/(2.raq).xml", "mis2/flexdesigner/cssFiles/(24.raq).xml", "mis2/flexdesigner/cssFiles/(25.raq).xml");
		// Paths follow the new ids: res=1 becomes res=1001, and the Base64 of 2.raq becomes that
		// of 1002.raq. 27's complex.jsp?id=27 is left unchanged, and only its server path changes.
		assertEquals("1001,/" + R + "1001.raq,/fast.jsp?res=1001;1002,/" + R + "1002.raq,/reportJsp/showReport.jsp?raq="
				+ Base64Util.Base64Encode("1002.raq") + "&mode=view;1003,/" + R + "1003.raq,/free.jsp?raq=" + Base64Util.Base64Encode("1003.raq")
				+ ";1004,/" + R + "1004.raq,/pivot.jsp?res=1004;1005,/" + R + "1005.raq,/combine.jsp?xml_name=" + Base64Util.Base64Encode("1005.xml")
				+ ";1006,/" + R + "1006.raq,/mobile.jsp?raq=" + Base64Util.Base64Encode("1006.raq") + ";1007,/" + R + "1007.raq,/reportJsp/complex.jsp?id=27",
				query(dst, "select concat_ws(',',res_id,res_server_path,res_path) from t_res where res_id>5 order by res_id"));
		// Every file written under app2 is collected as a relative path, sorted and compared with
		// the full expected list.
		List<String> written = new ArrayList<String>();
		try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(app2.toPath())) {
			walk.filter(Files::isRegularFile).forEach(f -> written.add(app2.toPath().relativize(f).toString()));
		}
		Collections.sort(written);
		// The expected side files differ by type. 1001 takes its xml, arg and graph; 1002 its arg,
		// its css and the graph xml; 1003 and 1004 their xml and arg, with css 1003.xml and
		// (1004.raq).xml; 1005 its arg and both css forms; 1006 its xml, arg, graph and the
		// cssFile css; 1007 only its raq. Pictures and sub reports keep their names.
		assertEquals(Arrays.asList("mis2/flexdesigner/cssFile/(1006.raq).xml", "mis2/flexdesigner/cssFiles/(1002.raq).xml",
				"mis2/flexdesigner/cssFiles/(1004.raq).xml", "mis2/flexdesigner/cssFiles/(1005.raq).xml", "mis2/flexdesigner/cssFiles/1003.xml",
				"mis2/flexdesigner/cssFiles/1005.xml", R + "1001.raq", R + "1001.xml", R + "1001_arg.json", R + "1001_graph.xml", R + "1002.raq",
				R + "1002_arg.json", R + "1003.raq", R + "1003.xml", R + "1003_arg.json", R + "1004.raq", R + "1004.xml", R + "1004_arg.json",
				R + "1005.raq", R + "1005_arg.json", R + "1006.raq", R + "1006.xml", R + "1006_arg.json", R + "1006_graph.xml", R + "1007.raq",
				R + "bg.jpg", R + "chart.jpg", R + "combbg.jpg", R + "combpic.png", R + "fastbg.jpg", R + "fastpic.png",
				R + "flexdesigner/reportFiles/complex/1002.xml", R + "flexdesigner/reportFiles/detail.raq", R + "flexdesigner/reportFiles/expr.raq",
				R + "logo.png", R + "mobbg.jpg", R + "mobpic.png", R + "pivotbg.jpg", R + "pivotpic.png"), written);
		// pictures keep their names and contents, the graph parameter follows the renamed graph xml
		assertEquals(R + "bg.jpg", read(app2, R + "bg.jpg", "UTF-8"));
		assertEquals(R + "chart.jpg", read(app2, R + "chart.jpg", "UTF-8"));
		String raq = read(app2, R + "1002.raq", "UTF-8");
		// The sub report once given as a full path with urlType 1 now reads
		// flexdesigner/reportFiles/expr.raq with urlType 0.
		assertTrue(raq, raq.contains("graphParam=\"T;/" + R + "flexdesigner/reportFiles/complex/1002.xml;p\"")
				&& raq.contains("<backGraph url=\"/" + R + "bg.jpg\"/>") && raq.contains("url=\"flexdesigner/reportFiles/expr.raq\" urlType=\"0\""));
		// The combine css now names 1005 in saveRqName.
		assertTrue(read(app2, "mis2/flexdesigner/cssFiles/1005.xml", "UTF-8").contains("saveRqName=\"1005\""));
	}

	@Test
	public void resourcesWithParameterFilesBringThemRenamed() throws Exception {
		// Types 10008, 4, 8, 16, 128, 21 and 256 each get one resource. 37 has an empty res_path
		// and an htm server path.
		res(31, 10008, "/cq.jsp?res=31", "/" + R + "31.raq");
		res(32, 4, "/st.jsp?arg=32_arg.raq&commonQryResId=32", "");
		res(33, 8, "/si.jsp?arg=33_arg.raq&commonQryResId=33", "");
		res(34, 16, "/li.jsp?arg=34_arg.raq&commonQryResId=34", "");
		res(35, 128, "/mis2/jsp/35.jsp?raq=35.raq", "");
		res(36, 21, "/mis2/link/36.html?x=1", "");
		res(37, 256, "", "/mis2/dir/37.htm");
		// Twelve files are written, and the asserts show each one is carried and renamed to its
		// owner's new id.
		files(R + "31.raq", R + "31_arg.json", R + "32_arg.raq", "mis2/commonQuery/json/32.json", R + "33_arg.raq", R + "33_arg.json",
				R + "34_arg.raq", R + "34_arg.json", "mis2/jsp/35.jsp", R + "35.raq", "mis2/link/36.html", "mis2/dir/37.htm");
		exportImport("31,32,33,34,35,36,37");

		// The zip holds the twelve files plus one more entry.
		assertEquals(13, zipped.size());
		assertImported(R + "1001.raq", R + "1001_arg.json", R + "1002_arg.raq", "mis2/commonQuery/json/1002.json", R + "1003_arg.raq",
				R + "1003_arg.json", R + "1004_arg.raq", R + "1004_arg.json", "mis2/jsp/1005.jsp", R + "1005.raq", "mis2/link/1006.html",
				"mis2/dir/1007.htm");
		// 31's res=31 stays, while the other paths, commonQryResId included, follow their new ids.
		// 37's empty path gives the trailing empty value.
		assertEquals("/cq.jsp?res=31;/st.jsp?arg=1002_arg.raq&commonQryResId=1002;/si.jsp?arg=1003_arg.raq&commonQryResId=1003;"
				+ "/li.jsp?arg=1004_arg.raq&commonQryResId=1004;/mis2/jsp/1005.jsp?raq=1005.raq;/mis2/link/1006.html?x=1;",
				query(dst, "select res_path from t_res where res_id>5 order by res_id"));
	}

	@Test
	public void groupSubReportsPointAtTheirNewIds() throws Exception {
		// Group 40's rpg file name changes on import, but its commonQryResId=40 stays.
		res(40, 10010, "/group.jsp?rpg=" + Base64Util.Base64Encode("40.rpg") + "&commonQryResId=40", "/" + R + "40.rpg");
		// The group has two sub reports: 41 given by full path with urlType 1, and 42 given as
		// '/42.raq' with urlType 0.
		write(app, R + "40.rpg", "<group><subReport name='a' url='/" + R + "41.raq' urlType='1'/><subReport name='b' url='/42.raq' urlType='0'/></group>", "UTF-8");
		res(41, 18, "/r.jsp?raq=" + Base64Util.Base64Encode("41.raq"), "/" + R + "41.raq");
		res(42, 18, "/r.jsp?raq=" + Base64Util.Base64Encode("42.raq"), "/" + R + "42.raq");
		res(43, 32, "/ig.jsp?arg=43_arg.raq", "/" + R + "43.rpg");
		write(app, R + "43.rpg", "<group><subReport name='a' url='/" + R + "in43.raq' urlType='1'/></group>", "UTF-8");
		res(44, 64, "/sg.jsp?commonQryResId=44", "/" + R + "44.rpg");
		write(app, R + "44.rpg", "<group><subReport name='a' url='/" + R + "st44.raq' urlType='1'/></group>", "UTF-8");
		files(R + "40_arg.json", "mis2/commonQuery/json/40.json", R + "41.raq", R + "42.raq", R + "in43.raq", R + "43_arg.raq", R + "st44.raq",
				"mis2/commonQuery/json/44.json");
		// Resources 40 to 44 become 1001 to 1005.
		exportImport("40,41,42,43,44");

		assertZipped(R + "40.rpg", R + "40_arg.json", R + "43.rpg", R + "in43.raq", R + "43_arg.raq", R + "44.rpg", R + "st44.raq",
				"mis2/commonQuery/json/44.json");
		// side files that their handlers do not rename come under the names the resources still point at
		assertImported(R + "1001.rpg", R + "1001_arg.json", R + "1002.raq", R + "1003.raq", R + "1004.rpg", R + "1005.rpg",
				"mis2/commonQuery/json/40.json", R + "in43.raq", R + "43_arg.raq", R + "st44.raq", "mis2/commonQuery/json/44.json");
		assertEquals("/group.jsp?rpg=" + Base64Util.Base64Encode("1001.rpg") + "&commonQryResId=40",
				query(dst, "select res_path from t_res where res_type=10010"));
		String rpg = read(app2, R + "1001.rpg", "UTF-8");
		// Both sub report urls now read '/' plus the new file name, whichever form they had
		// before.
		assertTrue(rpg, rpg.contains("url=\"/1002.raq\"") && rpg.contains("url=\"/1003.raq\""));
	}

	@Test
	public void dashboardsBringTheirRowsWithAgreeingNewIds() throws Exception {
		// Only 50 and 53 are exported by id. 51, 52, 54 and 540 come through the dashboard and
		// component rows below.
		res(50, 10, "/dbd.jsp?dbdId=7", "");
		res(51, 11, "/comp.jsp?c=8", "");
		res(52, 18, "/r.jsp?raq=" + Base64Util.Base64Encode("52.raq"), "/" + R + "52.raq");
		res(53, 11, "/comp.jsp?c=9", "");
		res(54, 11, "/comp.jsp?c=10", "");
		res(540, 11, "/comp.jsp?c=11", "");
		files(R + "52.raq", R + "p51.json", "mis2/jsp/tab.jsp");
		// Dashboard 7 links resource 50 to component 8. Component 8 names report 52's file and p51
		// and links resource 51. Component 9 lists resources 54 and 540 in compArray, and
		// components 10 and 11 are its tabs.
		for (String sql : new String[] { "insert into t_dashboard values(7,'D','s','l','r')", "insert into rt_dbd_res values(50,7,' ')",
				"insert into rt_dbd_component values(7,8,'yes','0','0','100','100')",
				"insert into t_component values(8,'C','t','100','100','/" + R + "52.raq','p51','r','','','','')",
				"insert into rt_component_res values(51,8,' ')",
				"insert into t_component values(9,'M','t','100','100','{\"compArray\":\"54,540\"}','','r','','','','')",
				"insert into rt_component_res values(53,9,' ')",
				"insert into t_component values(10,'T','t','100','100','/mis2/jsp/tab.jsp','','r','','','','')",
				"insert into rt_component_res values(54,10,' ')",
				// a tab with an empty report file; its id holds the other tab's
				"insert into t_component values(11,'E','t','100','100','','','r','','','','')",
				"insert into rt_component_res values(540,11,' ')" }) {
			src.createStatement().execute(sql);
		}
		exportImport("50,53");

		// panel 1001, multi-tab component 1002, its tabs 1003 and 1004, the panel's component 1005, its report 1006
		assertEquals("10,/dbd.jsp?dbdId=1001;11;11;11;11;18", query(dst,
				"select concat_ws(',',res_type,case when res_type=10 then res_path end) from t_res where res_fatherid=5 order by res_id"));
		// Dashboard 7 takes id 1001, the same id as its panel resource.
		assertEquals("1001,D", query(dst, "select concat_ws(',',dbd_id,name) from t_dashboard"));
		assertEquals("1001,1001", query(dst, "select concat_ws(',',res_id,dbd_id) from rt_dbd_res"));
		assertEquals("1001,1001", query(dst, "select concat_ws(',',dbd_id,component_id) from rt_dbd_component"));
		// Components are numbered apart from resources: 8 becomes 1001, 9 becomes 1002, 10 becomes
		// 1003 and 11 becomes 1004. compArray is rewritten to the tabs' new resource ids, and
		// report_file to 1006.raq.
		assertEquals("1001,/" + R + "1006.raq;1002,{\"compArray\":\"1003,1004\"};1003,/mis2/jsp/tab.jsp;1004,",
				query(dst, "select concat_ws(',',component_id,report_file) from t_component order by component_id"));
		// Resources 1002 to 1004 match their component ids, while resource 1005 links to component
		// 1001.
		assertEquals("1002,1002;1003,1003;1004,1004;1005,1001",
				query(dst, "select concat_ws(',',res_id,component_id) from rt_component_res order by res_id"));
		// p51.json and tab.jsp keep their names.
		assertImported(R + "1006.raq", R + "p51.json", "mis2/jsp/tab.jsp");
	}

	@Test
	public void dashboardFaultsAreReported() throws Exception {
		// a component without its t_component row is exported as it stands
		res(55, 11, "/comp.jsp?c=12", "");
		// The export alone answers success and writes lone.zip.
		assertEquals("{\"retValue\":0}", post("action", "exportResourceAction", "resourceId", "55", "targetZipDir",
				tmp.getRoot().getPath(), "targetZipName", "lone", "isTime", "0"));
		// a dashboard row that cannot be written fails the import
		res(50, 10, "/dbd.jsp?dbdId=7", "");
		src.createStatement().execute("insert into t_dashboard values(7,'D','s','l','r')");
		src.createStatement().execute("insert into rt_dbd_res values(50,7,' ')");
		// Dashboard id 1001, the id dashboard 7 receives in the import above, is taken before this
		// import runs.
		String reply = exportImport("50", "insert into t_dashboard(dbd_id,name) values(1001,'Taken')");
		// A reply with retValue 1 reports the failed import.
		assertTrue(reply, reply.startsWith("{\"retValue\":1,"));
		// middleDir is gone even after the import fails.
		assertFalse(new File(app2, "mis2/etl/otherFiles/middleDir").exists());
	}
}
