/*
 * Runs the resource-tree actions through ETLRunner.main: exporting a subtree to a zip, importing
 * such a zip under a folder of another database, and copying directly between two databases.
 * Source and destination are separate H2 in-memory databases, and the destination starts with only
 * folder 5 at the top. The export helper writes into one out folder reused across calls, so a test
 * can export more than once under different zip names.
 */
package com.ixrotor.etl.action;

import static com.ixrotor.etl.TestSupport.*;
import static org.junit.Assert.*;

import com.ixrotor.etl.ETLRunner;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceTreeActionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File app;
	private String srcUrl, dstUrl;
	private Connection src, dst;

	@Before
	public void setUp() throws Exception {
		app = tmp.newFolder("app");
		srcUrl = newDb();
		src = seed(srcUrl, app);
		dstUrl = newDb();
		dst = connect(dstUrl);
		addFolder(dst, 5);
		// the application's own database is neither: the actions must work on their adapters' databases
		String appDb = newDb();
		connect(appDb);
		useApp(app, appDb);
	}

	private File export(String resources, String zipName) throws Exception {
		// Plain mkdirs, rather than tmp.newFolder, lets export run twice in one test. The
		// parameters are the resource pairs, the output folder, the zip name and false, and the
		// file adapter's root is empty.
		File out = new File(tmp.getRoot(), "out");
		out.mkdirs();
		ETLRunner.main(new String[] { "com.ixrotor.etl.action.CreateAllResourceXmlFileAction",
				resources + "&" + out.getPath() + "&" + zipName + "&false", dbAdapter(0, srcUrl), fileAdapter(0, "") });
		return new File(out, zipName + ".zip");
	}

	@Test
	public void exportsResourceTreeToZip() throws Exception {
		try (ZipFile zf = new ZipFile(export("sales-->10", "etl"))) {
			String raq = new String(zf.getInputStream(zf.getEntry("raq.xml")).readAllBytes(), "UTF-8");
			// raq.xml lists report 11 together with its short link s11 from the seed.
			assertTrue(raq.contains("<res id=\"11\">") && raq.contains("<short_link>s11</short_link>"));
			// The report file is stored under its application path as the entry name.
			assertNotNull(zf.getEntry("mis2/reportcenter/res/11.raq"));
		}
		// a tree of folders only: no file is downloaded, raq.xml is still written
		src.createStatement().execute("insert into t_res(res_id,res_fatherid,res_type,res_name,res_gradepath,res_server_path) values"
				+ "(30,0,256,'Plan','',''),(31,30,256,'Plan 2027','30','')");
		// A tree of folders alone still yields raq.xml listing folder 30 and its child 31.
		try (ZipFile zf = new ZipFile(export("plan-->30", "plan"))) {
			String raq = new String(zf.getInputStream(zf.getEntry("raq.xml")).readAllBytes(), "UTF-8");
			assertTrue(raq, raq.contains("<res id=\"30\">") && raq.contains("<res id=\"31\">"));
		}
	}

	@Test
	public void importsZipUnderTargetFolder() throws Exception {
		File zip = export("sales-->10", "etl");
		File other = new File(app, "mis2/etl/otherFiles");
		other.mkdirs();
		Files.copy(zip.toPath(), new File(other, "etl.zip").toPath());
		// target-->5 places the imported tree under destination folder 5.
		ETLRunner.main(new String[] { "com.ixrotor.etl.action.CreateAllResourceByXmlAction", "etl.zip&target-->5",
				dbAdapter(1, dstUrl), fileAdapter(1, "") });
		// New ids start at 1001. The exported folder becomes 1001 under 5 with the grade path 5,
		// and its report becomes 1002 under 1001 with the grade path 5,1001.
		assertEquals("1001;5;5;1002;1001;5,1001", query(dst,
				"select concat(res_id,';',res_fatherid,';',res_gradepath) from t_res where res_id>5 order by res_id"));
		// The hyperlink row's target follows the report's new id.
		assertEquals("1002", query(dst, "select link_href from t_hyperlink"));
		// The report file is written under the application folder with the new id as its name.
		assertTrue(new File(app, "mis2/reportcenter/res/1002.raq").exists());
		// No middleDir folder is left under otherFiles after the import.
		assertFalse(new File(other, "middleDir").exists());
	}

	@Test
	public void copiesResourceTreeToTarget() throws Exception {
		// the source files lie in the folder app beside the target application
		write(app, "mis2/reportcenter/res/11_arg.json", "{\"arg\":11}", "UTF-8");
		File target = tmp.newFolder("target");
		// app.path now names the target folder, while db.url stays as before.
		useApp(target, System.getProperty("db.url"));
		// The parameters are the source pair, the target pair and /reportmis.
		ETLRunner.main(new String[] { "com.ixrotor.etl.action.CopyAllResourceAction", "sales-->10&target-->5&/reportmis",
				dbAdapter(0, srcUrl), fileAdapter(0, "/../app"), dbAdapter(1, dstUrl), fileAdapter(1, "") });
		// Names are copied unchanged, first 'Sales folder' and then 'Sales report'.
		assertEquals("Sales folder;Sales report", query(dst, "select res_name from t_res where res_fatherid<>0 order by res_id"));
		// The report becomes 1002 under folder 1001, and its server path names the renamed file.
		assertEquals("1002;1001;/mis2/reportcenter/res/1002.raq", query(dst,
				"select concat(res_id,';',res_fatherid,';',res_server_path) from t_res where res_type=18"));
		// The copy leaves the source's two rows as they were.
		assertEquals("2", query(src, "select count(*) from t_res"));
		assertTrue(new File(target, "mis2/reportcenter/res/1002.raq").exists());
		// The argument file comes along renamed to the new id with its content unchanged.
		assertEquals("{\"arg\":11}", read(target, "mis2/reportcenter/res/1002_arg.json", "UTF-8"));
	}

	@Test
	public void emptyParamsAreRefused() throws Exception {
		try {
			ETLRunner.main(new String[] { "com.ixrotor.etl.action.CreateAllResourceXmlFileAction", "", dbAdapter(0, srcUrl),
					fileAdapter(0, "") });
			fail();
		} catch (Exception e) {
			// The resource export refuses an empty parameter string with the same message as the
			// dataset export.
			assertEquals("没有参数信息", e.getMessage());
		}
	}
}
