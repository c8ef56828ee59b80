/*
 * Runs the three dataset actions end to end through ETLRunner.main against H2 in-memory databases
 * and temporary folders, then checks the rows and files they leave behind. Each test gets a seeded
 * source database and application folder, an empty destination database and a target folder. The
 * export, importXml and copy helpers build the argument arrays, so each action's parameter string
 * is written in one place. importXml runs the export first and hands its data.xml to the import
 * through the application's mis2/etl/otherFiles folder.
 */
package com.ixrotor.etl.action;

import static com.ixrotor.etl.TestSupport.*;
import static org.junit.Assert.*;

import com.ixrotor.etl.ETLRunner;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatasetActionsTest {
	/**
	 * The folder, relative to an application or target root, that holds dataset config xml and
	 * data files. Stored paths add a leading "/" to it.
	 */
	private static final String XML = "mis2/dataManager/xml/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File app, target;
	private String srcUrl, dstUrl;
	/**
	 * An open connection to the destination database, used for setup inserts and for the
	 * assertions.
	 */
	private Connection dst;

	@Before
	public void setUp() throws Exception {
		app = tmp.newFolder("app");
		target = tmp.newFolder("target");
		srcUrl = newDb();
		// seed fills the source database and writes the dataset files under app. Its returned
		// connection is dropped, and DB_CLOSE_DELAY=-1 keeps the database alive anyway.
		seed(srcUrl, app);
		dstUrl = newDb();
		dst = connect(dstUrl);
		// useApp points app.path at app and db.url at this third database, which is neither
		// adapter's database.
		String appDb = newDb();
		connect(appDb);
		useApp(app, appDb);
	}

	/**
	 * tmp.newFolder fails on a name that already exists, so export, and importXml through it, can
	 * run only once per test. The parameters are the dataset pairs, ds1, the output folder, the
	 * file name data and false. The input adapters read the source database and the app folder.
	 */
	private File export(String datasets) throws Exception {
		File out = tmp.newFolder("out");
		ETLRunner.main(new String[] { "com.ixrotor.etl.action.CreateDataResourceXmlFileAction",
				datasets + "&ds1&" + out.getPath() + "&data&false", dbAdapter(0, srcUrl), fileAdapter(0, app.getPath()) });
		return out;
	}

	/**
	 * The import is given only the name data.xml, so the export's file is first copied into
	 * mis2/etl/otherFiles under the application folder. The output adapters then write to dst and
	 * target.
	 */
	private void importXml(String datasets, String params) throws Exception {
		File other = new File(app, "mis2/etl/otherFiles");
		other.mkdirs();
		Files.copy(new File(export(datasets), "data.xml").toPath(), new File(other, "data.xml").toPath());
		ETLRunner.main(new String[] { "com.ixrotor.etl.action.CreateDataResourceByXmlAction", params, dbAdapter(1, dstUrl),
				fileAdapter(1, target.getPath()) });
	}

	/**
	 * Input adapters (type 0) on the source database and the app folder and output adapters (type
	 * 1) on dst and target all go into one run.
	 */
	private void copy(String params) throws Exception {
		ETLRunner.main(new String[] { "com.ixrotor.etl.action.CopyAllDataResourceAction", params, dbAdapter(0, srcUrl),
				fileAdapter(0, app.getPath()), dbAdapter(1, dstUrl), fileAdapter(1, target.getPath()) });
	}

	@Test
	public void exportsRenamedDatasetsToXml() throws Exception {
		// Each "old-->new" pair renames one dataset in the export.
		File out = export("sales-->sales2,notes-->notes2");
		// Only data.xml is written, because the datasets' files are embedded in it.
		assertArrayEquals(new String[] { "data.xml" }, out.list());
		String xml = read(out, "data.xml", "UTF-8");
		assertTrue(xml.contains("<dataset_config_file>/mis2/dataManager/xml/ds1.sales2.xml</dataset_config_file>"));
		assertTrue(xml.contains("<json name=\"/mis2/dataManager/xml/ds1@sales2.json\">{\"rows\":[[1,\"销售\"]]}</json>"));
		// The notes file is stored in GBK yet reads correctly in the UTF-8 data.xml, so its bytes
		// were decoded as GBK.
		assertTrue(xml.contains("<json name=\"/mis2/dataManager/xml/ds1.notes2_txt.txt\">备注</json>"));
		assertTrue(xml.contains("<file>/mis2/dataManager/xml/ds1.notes_txt.txt</file>"));
	}

	@Test
	public void importsXmlOverExistingDatasource() throws Exception {
		// A ds1 row with config 'old' already exists in the destination.
		dst.createStatement().execute("insert into t_datasource(name,config) values('ds1','old')");
		// a dataset whose config file is missing is exported without xml; the import goes on past it
		connect(srcUrl).createStatement().execute("insert into t_dataset values('gone','ds1','sql','/" + XML + "ds1.gone.xml','','','','')");
		// quotes in the rows' text are stored as they are
		connect(srcUrl).createStatement().execute("update t_datasource set config='<ds name=''main''/>'");
		connect(srcUrl).createStatement().execute("update t_dataset set sys_back1='Owner''s' where dataset_name='sales'");
		// With ds9 and the flags 1&1, the asserts below show that the source datasource replaces
		// the existing row and the datasets keep ds1.
		importXml("gone-->gone2,sales-->sales2,notes-->notes2", "data.xml&ds9&1&1");
		// A single value with no ";" means the row was overwritten rather than added a second
		// time.
		assertEquals("<ds name='main'/>", query(dst, "select config from t_datasource"));
		assertEquals("Owner's", query(dst, "select sys_back1 from t_dataset where dataset_name='sales2'"));
		// gone2 is created with its renamed config path even though no config xml for it went into
		// the export.
		assertEquals("gone2,ds1,/mis2/dataManager/xml/ds1.gone2.xml;notes2,ds1,/mis2/dataManager/xml/ds1.notes2.xml;"
				+ "sales2,ds1,/mis2/dataManager/xml/ds1.sales2.xml",
				query(dst, "select concat_ws(',',dataset_name,datasource_name,dataset_config_file) from t_dataset order by 1"));
		assertEquals("备注", read(target, XML + "ds1.notes2_txt.txt", "GBK"));
		assertEquals("{\"rows\":[[1,\"销售\"]]}", read(target, XML + "ds1@sales2.json", "UTF-8"));
		assertTrue(read(target, XML + "ds1.notes2.xml", "UTF-8").contains("<dataset name=\"notes2\" datasource=\"ds1\">"));
		// No middleDir folder is left under otherFiles after the import.
		assertFalse(new File(app, "mis2/etl/otherFiles/middleDir").exists());
	}

	@Test
	public void importIntoTargetDatasourceKeepsExistingRows() throws Exception {
		// sales2 already exists under ds0 with the type 'old'.
		dst.createStatement().execute("insert into t_dataset(dataset_name,datasource_name,type) values('sales2','ds0','old')");
		// The same datasets are imported with ds9 and the flags 0&0.
		importXml("sales-->sales2,notes-->notes2", "data.xml&ds9&0&0");
		// With these flags, no datasource row is written.
		assertEquals("", query(dst, "select name from t_datasource"));
		// The new notes2 goes under ds9, while the existing sales2 keeps ds0.
		assertEquals("notes2,ds9;sales2,ds0", query(dst, "select concat_ws(',',dataset_name,datasource_name) from t_dataset order by 1"));
		// Data file names take the datasource the dataset went to, which gives ds9.notes2_txt.txt.
		assertEquals("备注", read(target, XML + "ds9.notes2_txt.txt", "GBK"));
	}

	@Test
	public void exportWithoutParamsClosesItsDatabase() throws Exception {
		// an in-memory database without DB_CLOSE_DELAY lives only while a connection to it is open
		String url = "jdbc:h2:mem:closing;MODE=MySQL";
		// keep holds the database open while the action runs, and its marker table shows
		// afterwards whether the database outlived every connection.
		Connection keep = connect(url);
		keep.createStatement().execute("create table marker(x int)");
		try {
			ETLRunner.main(new String[] { "com.ixrotor.etl.action.CreateDataResourceXmlFileAction", "", dbAdapter(0, url),
					fileAdapter(0, app.getPath()) });
			fail();
		} catch (Exception e) {
			// An empty parameter string is refused with this message.
			assertEquals("没有参数信息", e.getMessage());
		}
		keep.close();
		// Once keep is closed, the marker disappears only if no other connection stayed open. A
		// count of 0 therefore shows that the action closed its adapter's connection even though
		// execute threw.
		assertEquals("0", query(connect(url), "select count(*) from information_schema.tables where table_name='MARKER'"));
	}

	@Test
	public void copiesRenamedDatasetsAndDatasource() throws Exception {
		// notes gets a null sys_back1 so the copy can be checked to carry the null as a null.
		connect(srcUrl).createStatement().execute("update t_dataset set sys_back1=null where dataset_name='notes'");
		// The pairs rename both datasets, and both datasource names are ds1.
		copy("sales-->sales3,notes-->notes3&ds1&ds1&1&1");
		// Only notes3 has a null sys_back1, so the null came across and no other row gained one.
		assertEquals("notes3", query(dst, "select dataset_name from t_dataset where sys_back1 is null"));
		// ds1 is copied into the destination, which had no datasource row.
		assertEquals("ds1", query(dst, "select name from t_datasource"));
		assertEquals("notes3,ds1,/mis2/dataManager/xml/ds1.notes3.xml;sales3,ds1,/mis2/dataManager/xml/ds1.sales3.xml",
				query(dst, "select concat_ws(',',dataset_name,datasource_name,dataset_config_file) from t_dataset order by 1"));
		assertEquals("备注", read(target, XML + "ds1.notes3_txt.txt", "GBK"));
		assertEquals("{\"rows\":[[1,\"销售\"]]}", read(target, XML + "ds1@sales3.json", "UTF-8"));
		String config = read(target, XML + "ds1.notes3.xml", "UTF-8");
		assertTrue(config.contains("name=\"notes3\"") && config.contains("<file>/mis2/dataManager/xml/ds1.notes3_txt.txt</file>"));
	}
}
