/*
 * Drives the servlet's export and import actions end to end through post, each answering JSON with
 * retValue 0 on success or 1 with errMessage. setUp seeds a source database and application folder
 * and hands both to useApp; import tests call useApp again with a second folder and database, and
 * their assertions read from those. Export packs resource 10 and the named datasets of data root
 * ds1 into a zip; import unpacks one or more zips under folder 5 with new ids.
 */
package com.ixrotor.etl.servlet;

import static com.ixrotor.etl.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MisMoveServletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The source application folder; the export tests expect it to hold only mis2 once a request
	 * is done.
	 */
	private File app;
	/**
	 * Connection to the source database, used by tests that change source rows before exporting.
	 */
	private Connection src;

	@Before
	public void setUp() throws Exception {
		app = tmp.newFolder("app");
		String url = newDb();
		src = seed(url, app);
		useApp(app, url);
	}

	/**
	 * Exports resource 10 with datasets sales and notes of ds1 into the temp root; with isTime 0
	 * the test expects the file to be named exactly out.zip.
	 */
	private File export() throws Exception {
		assertEquals("{\"retValue\":0}", post("action", "exportResourceAction", "resourceId", "10", "dataRootName", "ds1",
				"dataSetName", "sales,notes", "targetZipDir", tmp.getRoot().getPath(), "targetZipName", "out", "isTime", "0"));
		return new File(tmp.getRoot(), "out.zip");
	}

	@Test
	public void exportsResourcesAndDatasetsToZip() throws Exception {
		File zip = export();
		List<String> names = new ArrayList<String>();
		try (ZipFile zf = new ZipFile(zip)) {
			for (java.util.zip.ZipEntry e : Collections.list(zf.entries())) {
				names.add(e.getName());
			}
			// raq.xml lists each exported resource with its id, server file path and short link.
			String raq = new String(zf.getInputStream(zf.getEntry("raq.xml")).readAllBytes(), "UTF-8");
			assertTrue(raq.contains("<res id=\"10\">") && raq.contains("<res id=\"11\">"));
			assertTrue(raq.contains("<filePath>/mis2/reportcenter/res/11.raq</filePath>"));
			assertTrue(raq.contains("<short_link>s11</short_link>"));
			String raq2 = new String(zf.getInputStream(zf.getEntry("raq2.xml")).readAllBytes(), "UTF-8");
			// A json dataset is stored inline, named by its application path, which joins data
			// root and dataset with @.
			assertTrue(raq2.contains("<json name=\"/mis2/dataManager/xml/ds1@sales.json\">{\"rows\":[[1,\"销售\"]]}</json>"));
			assertTrue(raq2.contains("<alias>Sales data</alias>"));
			// The notes text dataset uses a different name form, ds1.notes_txt.txt, with its
			// content inline.
			assertTrue(raq2.contains("<json name=\"/mis2/dataManager/xml/ds1.notes_txt.txt\">备注</json>"));
			assertTrue(raq2.contains("<file>/mis2/dataManager/xml/ds1@sales.json</file>"));
		}
		// The report file is stored under its server path without the leading slash.
		assertTrue(names.contains("mis2/reportcenter/res/11.raq"));
		// the request's temp folder is gone, also after a failed export (its zip folder missing)
		assertArrayEquals(new String[] { "mis2" }, app.list());
		assertTrue(post("action", "exportResourceAction", "resourceId", "10", "targetZipDir", new File(tmp.getRoot(), "none").getPath(),
				"targetZipName", "out", "isTime", "0").startsWith("{\"retValue\":1,"));
		assertArrayEquals(new String[] { "mis2" }, app.list());
	}

	@Test
	public void importsZipUnderTargetFolderWithNewIds() throws Exception {
		// The doubled quote stores the alias Sales' data, so the import must carry an embedded
		// quote through intact.
		src.createStatement().execute("update t_alias_dataset set alias='Sales'' data' where dataset_name='sales'");
		File zip = export();
		File app2 = tmp.newFolder("app2");
		String url2 = newDb();
		Connection dst = connect(url2);
		// Target folder 5, whose grade path the assertions below expect to be "5".
		addFolder(dst, 5);
		useApp(app2, url2);
		assertEquals("{\"retValue\":0}", post("action", "importResourceAction", "sourceFilePath", zip.getPath(),
				"resourceDir", "5", "sameName", "true"));
		// Traced: exported folder 10 becomes 1001 under 5 with grade path "5"; report 11 becomes
		// 1002 under 1001 with grade path "5,1001" and server file 1002.raq.
		assertEquals("1001;5;5", query(dst, "select concat(res_id,';',res_fatherid,';',res_gradepath) from t_res where res_type=256 and res_id<>5"));
		assertEquals("1002;1001;5,1001;/mis2/reportcenter/res/1002.raq", query(dst,
				"select concat(res_id,';',res_fatherid,';',res_gradepath,';',res_server_path) from t_res where res_type=18"));
		// The short link s11 must now point to the report's new id 1002, not 11.
		assertEquals("1002", query(dst, "select link_href from t_hyperlink where short_link='s11'"));
		assertEquals("ds1", query(dst, "select datasource_name from t_dataset where dataset_name='sales'"));
		assertEquals("ds1", query(dst, "select name from t_datasource"));
		// Both aliases are expected, Notes and Sales' data, the latter with its quote.
		assertEquals("Notes;Sales' data", query(dst, "select alias from t_alias_dataset order by alias"));
		assertTrue(new File(app2, "mis2/reportcenter/res/1002.raq").exists());
		assertEquals("{\"rows\":[[1,\"销售\"]]}", read(app2, "mis2/dataManager/xml/ds1@sales.json", "UTF-8"));
		assertTrue(read(app2, "mis2/dataManager/xml/ds1.sales.xml", "UTF-8").contains("<file>/mis2/dataManager/xml/ds1@sales.json</file>"));
		// The json file is read as UTF-8 but the text dataset as GBK, so the test expects import
		// to write text datasets in GBK.
		assertEquals("备注", read(app2, "mis2/dataManager/xml/ds1.notes_txt.txt", "GBK"));
	}

	@Test
	public void importKeepsExistingDatasetAndAliasAndImportsTheRest() throws Exception {
		File zip = export();
		String url2 = newDb();
		Connection dst = connect(url2);
		addFolder(dst, 5);
		dst.createStatement().execute("insert into t_dataset(dataset_name,datasource_name,type) values('sales','ds1','sql')");
		dst.createStatement().execute("insert into t_alias_dataset(a_name,datasource_name,dataset_name,alias) values('default','ds1','sales','Old')");
		useApp(tmp.newFolder("app2"), url2);
		assertEquals("{\"retValue\":0}", post("action", "importResourceAction", "sourceFilePath", zip.getPath(),
				"resourceDir", "5", "sameName", "false"));
		// Exactly one sales row, so the existing dataset is neither duplicated nor dropped.
		assertEquals("notes;sales", query(dst, "select dataset_name from t_dataset order by dataset_name"));
		assertEquals("Notes;Old", query(dst, "select alias from t_alias_dataset order by alias"));
	}

	@Test
	public void importsSeveralZipsInOneCall() throws Exception {
		// Two separate exports: res.zip holds resource 10 only, data.zip holds dataset sales only;
		// the import takes both paths joined by a semicolon.
		assertEquals("{\"retValue\":0}", post("action", "exportResourceAction", "resourceId", "10", "targetZipDir",
				tmp.getRoot().getPath(), "targetZipName", "res", "isTime", "0"));
		assertEquals("{\"retValue\":0}", post("action", "exportResourceAction", "dataRootName", "ds1", "dataSetName", "sales",
				"targetZipDir", tmp.getRoot().getPath(), "targetZipName", "data", "isTime", "0"));
		String url2 = newDb();
		Connection dst = connect(url2);
		addFolder(dst, 5);
		File app2 = tmp.newFolder("app2");
		useApp(app2, url2);
		assertEquals("{\"retValue\":0}", post("action", "importResourceAction", "sourceFilePath",
				new File(tmp.getRoot(), "res.zip").getPath() + ";" + new File(tmp.getRoot(), "data.zip").getPath(), "resourceDir", "5",
				"sameName", "true"));
		// the datasets-only zip does not import the first zip's resources again
		assertEquals("1001,256;1002,18", query(dst, "select concat_ws(',',res_id,res_type) from t_res where res_id<>5 order by res_id"));
		assertEquals("sales", query(dst, "select dataset_name from t_dataset"));
		// The import is expected to leave no mis2/etl/otherFiles/middleDir folder behind.
		assertFalse(new File(app2, "mis2/etl/otherFiles/middleDir").exists());
	}

	@Test
	public void importWithoutZipAnswersError() throws Exception {
		// Without sourceFilePath the import answers retValue 1 and an error message instead of
		// touching the target.
		assertEquals("{\"retValue\":1,\"errMessage\":\"没有参数信息\"}", post("action", "importResourceAction"));
	}
}
