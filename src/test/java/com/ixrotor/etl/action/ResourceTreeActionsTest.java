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

	private File export() throws Exception {
		File out = tmp.newFolder("out");
		ETLRunner.main(new String[] { "com.ixrotor.etl.action.CreateAllResourceXmlFileAction",
				"sales-->10&" + out.getPath() + "&etl&false", dbAdapter(0, srcUrl), fileAdapter(0, "") });
		return new File(out, "etl.zip");
	}

	@Test
	public void exportsResourceTreeToZip() throws Exception {
		try (ZipFile zf = new ZipFile(export())) {
			String raq = new String(zf.getInputStream(zf.getEntry("raq.xml")).readAllBytes(), "UTF-8");
			assertTrue(raq.contains("<res id=\"11\">") && raq.contains("<short_link>s11</short_link>"));
			assertNotNull(zf.getEntry("mis2/reportcenter/res/11.raq"));
		}
	}

	@Test
	public void importsZipUnderTargetFolder() throws Exception {
		File zip = export();
		File other = new File(app, "mis2/etl/otherFiles");
		other.mkdirs();
		Files.copy(zip.toPath(), new File(other, "etl.zip").toPath());
		ETLRunner.main(new String[] { "com.ixrotor.etl.action.CreateAllResourceByXmlAction", "etl.zip&target-->5",
				dbAdapter(1, dstUrl), fileAdapter(1, "") });
		assertEquals("1001;5;5;1002;1001;5,1001", query(dst,
				"select concat(res_id,';',res_fatherid,';',res_gradepath) from t_res where res_id>5 order by res_id"));
		assertEquals("1002", query(dst, "select link_href from t_hyperlink"));
		assertTrue(new File(app, "mis2/reportcenter/res/1002.raq").exists());
		assertFalse(new File(other, "middleDir").exists());
	}

	@Test
	public void copiesResourceTreeToTarget() throws Exception {
		ETLRunner.main(new String[] { "com.ixrotor.etl.action.CopyAllResourceAction", "sales-->10&target-->5&/reportmis",
				dbAdapter(0, srcUrl), fileAdapter(0, ""), dbAdapter(1, dstUrl), fileAdapter(1, "") });
		assertEquals("Sales folder;Sales report", query(dst, "select res_name from t_res where res_fatherid<>0 order by res_id"));
		assertEquals("1002;1001;/mis2/reportcenter/res/1002.raq", query(dst,
				"select concat(res_id,';',res_fatherid,';',res_server_path) from t_res where res_type=18"));
		assertEquals("2", query(src, "select count(*) from t_res"));
		assertTrue(new File(app, "mis2/reportcenter/res/1002.raq").exists());
	}

	@Test
	public void emptyParamsAreRefused() throws Exception {
		try {
			ETLRunner.main(new String[] { "com.ixrotor.etl.action.CreateAllResourceXmlFileAction", "", dbAdapter(0, srcUrl),
					fileAdapter(0, "") });
			fail();
		} catch (Exception e) {
			assertEquals("没有参数信息", e.getMessage());
		}
	}
}
