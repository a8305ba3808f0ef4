/*
 * Runs Logger.install against a throwaway folder tree and checks the log lines, backup copies and
 * deletions it leaves, plus Logger's static helpers for version comparison, solr war reading and
 * file listing. The install tests fill the shared proxy through layout, paths and setVariable with
 * names mapped to folders under root, write fixture files, call install and read back the results.
 * setUp puts the fresh proxy into CustomCodeAction.installerProxy before every test, and
 * restoreOsName puts back os.name, which the Mac and Solaris tests overwrite.
 */
package com.adobe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest
{
	/**
	 * TemporaryFolder gives every test its own new folder and removes it afterwards, so fixtures
	 * never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private InstallerProxy proxy;
	/**
	 * JUnit builds a new instance per test, so this holds the os.name seen before the test changed
	 * it.
	 */
	private final String osName = System.getProperty("os.name");

	@Before
	public void setUp() throws IOException
	{
		// Canonical form so that strings built by path compare equal to logged paths even where
		// the temporary folder is reached through a symbolic link.
		root = tmp.getRoot().getCanonicalFile();
		proxy = new InstallerProxy();
		// The static shared proxy and the argument given to install are the same object, so
		// variables set later in a test are seen through either route.
		CustomCodeAction.installerProxy = proxy;
	}

	@After
	public void restoreOsName()
	{
		// Runs after a failing test too, so a test that set a fake platform never leaks it into
		// later tests.
		System.setProperty("os.name", osName);
	}

	private String path(String rel)
	{
		// Absolute path under root for a slash-separated relative path; used both for proxy values
		// and for expected log lines.
		return new File(root, rel).getPath();
	}

	private void file(String rel, String text) throws IOException
	{
		// writeStringToFile makes missing parent folders, so fixtures can be written at any depth
		// directly.
		FileUtils.writeStringToFile(new File(root, rel), text, StandardCharsets.UTF_8);
	}

	private String read(String rel) throws IOException
	{
		return FileUtils.readFileToString(new File(root, rel), StandardCharsets.UTF_8);
	}

	private void paths(String... namesAndPaths)
	{
		// Takes name and relative-path pairs: paths("A", "x", "B", "y") sets A to root/x and B to
		// root/y; an odd count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < namesAndPaths.length; i += 2)
		{
			proxy.setVariable(namesAndPaths[i], path(namesAndPaths[i + 1]));
		}
	}

	/** The default instance cfusion at cf/cfusion, the hotfix data at hf. */
	private void layout(String installerType) throws IOException
	{
		// Tests pass "server" for the case that reads the instances file named by SERVER_INST_XML,
		// and "j2ee" for the single default instance.
		proxy.setVariable("INSTALLER_TYPE_1", installerType);
		proxy.setVariable("J2EE_CONST", "j2ee");
		proxy.setVariable("CF_DEF_INST_NAME", "cfusion");
		proxy.setVariable("INSTANCE_LIST", "cfusion");
		// The live instance sits at cf/cfusion and hotfix data under hf; web-root and setup
		// backups go to wwwbak and setupbak, which every instance shares, while the install log is
		// written in the instance's backup folder.
		paths("CF_INSTANCE_ROOT", "cf/cfusion", "INSTALLER_DATA_DIR", "hf", "CFUSION_DATA_DIR", "hf/cfusion",
			"UPDATES_DATA_DIR", "hf/cfusion/lib/updates", "CFSETUP_DATA_DIR", "hf/config/cfsetup",
			"DOC_DATA_DIR", "hf/wwwroot", "UPDATES_HOTFIX", "cf/cfusion/lib/updates", "LIB_HOTFIX", "cf/cfusion",
			"CFSETUP_HOTFIX", "cf/config/cfsetup", "DOC_ROOT", "cf/cfusion/wwwroot",
			"USER_MAGIC_FOLDER_5", "cf/cfusion/backup", "INSTALL_LOG_FILE", "cf/cfusion/backup/hf.log",
			"WEBROOT_BACKUP_DIR", "wwwbak", "CFSETUP_BACKUP_DIR", "setupbak");
		// lib/updates has to exist: instanceInstallFailsWhenItsUpdatesCannotBeRead shows install
		// throws InstallException without it.
		new File(root, "cf/cfusion/lib/updates").mkdirs();
		new File(root, "hf").mkdirs();
	}

	private void install() throws Exception
	{
		new Logger().install(proxy);
	}

	private List<String> log(String rel) throws IOException
	{
		// One string per log line without line ends; tests compare whole lists, so both order and
		// count of entries matter.
		return FileUtils.readLines(new File(root, rel), StandardCharsets.UTF_8);
	}

	private void war(String rel, String entry) throws IOException
	{
		// Writes a zip holding one empty entry; only the entry name matters to getSolrWarVersion,
		// which the tests show reads the version from the solr-core jar name.
		new File(root, rel).getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, rel))))
		{
			zip.putNextEntry(new ZipEntry(entry));
			zip.closeEntry();
		}
	}

	@Test
	public void serverInstancesAreBackedUpAndLogged() throws Exception
	{
		layout("server");
		// inst2 is located only through the instances file, whose directories are absolute paths
		// built from root.
		proxy.setVariable("INSTANCE_LIST", "cfusion,inst2");
		// Comma-separated paths relative to the instance root; missing.jar has no file, and the
		// expected log has no line for it.
		proxy.setVariable("DELETE_FILES_LIB", "/lib/old.jar,/lib/missing.jar");
		proxy.setVariable("DELETE_FILES_WROOT", "/old.cfm");
		proxy.setVariable("DELETE_DIRS_WROOT", "/olddir");
		paths("SERVER_INST_XML", "instances.xml");
		file("instances.xml", "<servers><server><name>cfusion</name><directory>" + path("cf/cfusion")
			+ "</directory></server><server><name>inst2</name><directory>" + path("cf/inst2") + "</directory></server></servers>");
		for (String inst : new String[] {"cfusion", "inst2"})
		{
			file("cf/" + inst + "/lib/updates/chf-1.jar", "u");
			file("cf/" + inst + "/lib/old.jar", "old");
			file("cf/" + inst + "/lib/replaced.jar", "v1");
			file("cf/" + inst + "/wwwroot/old.cfm", "old");
			file("cf/" + inst + "/wwwroot/olddir/" + inst + ".cfm", "old");
		}
		// Hotfix files exist only under hf/cfusion, yet both instances log them as Added or
		// Modified, so the one hotfix tree is applied to every listed instance.
		file("hf/cfusion/lib/replaced.jar", "v2");
		file("hf/cfusion/lib/new.jar", "new");

		install();

		for (String inst : new String[] {"cfusion", "inst2"})
		{
			String r = "cf/" + inst;
			// Expected order per log: updates jars removed, then the delete lists, then Added,
			// then Modified.
			List<String> expected = new ArrayList<String>(Arrays.asList("Removed:\t" + path(r + "/lib/updates/chf-1.jar"),
				"Removed:\t" + path(r + "/lib/old.jar"), "Removed:\t" + path(r + "/wwwroot/old.cfm"), "Removed:\t" + path(r + "/wwwroot/olddir"),
				"Added:\t" + path(r + "/lib/new.jar"), "Modified:\t" + path(r + "/lib/replaced.jar")));
			if (inst.equals("inst2"))
			{
				// the shared web-root backup already holds old.cfm, so inst2's stays
				expected.remove(2);
			}
			assertEquals(expected, log(r + "/backup/hf.log"));
			assertEquals("v1", read(r + "/backup/lib/replaced.jar"));
			assertEquals("old", read(r + "/backup/lib/old.jar"));
			assertEquals("u", read(r + "/backup/lib/updates/chf-1.jar"));
			// Every updates jar is moved into the backup, leaving the folder present but empty.
			assertEquals(0, new File(root, r + "/lib/updates").list().length);
			// Each instance's olddir holds a differently named file, so finding both in the shared
			// wwwbak shows the folders were merged rather than replaced.
			assertTrue(new File(root, "wwwbak/olddir/" + inst + ".cfm").exists());
			assertFalse(new File(root, r + "/wwwroot/olddir").exists());
		}
		assertEquals("old", read("wwwbak/old.cfm"));
	}

	@Test
	public void instanceInstallFailsWhenItsUpdatesCannotBeRead() throws Exception
	{
		layout("j2ee");
		// Removing lib/updates after layout must make install throw; reaching fail means it
		// returned normally.
		FileUtils.deleteDirectory(new File(root, "cf/cfusion/lib/updates"));
		try
		{
			install();
			fail("no lib/updates");
		}
		catch (InstallException expected)
		{
		}
	}

	@Test
	public void j2eeMapsCfsetupAndWebrootAndSkipsInstallerFiles() throws Exception
	{
		layout("j2ee");
		file("cf/config/cfsetup/setup.jar", "v1");
		file("cf/cfusion/wwwroot/index.cfm", "v1");
		file("cf/cfusion/lib/serialfilter.txt", "mine");
		file("hf/config/cfsetup/setup.jar", "v2");
		file("hf/wwwroot/index.cfm", "v2");
		file("hf/cfusion/lib/serialfilter.txt", "hf");
		file("hf/cfusion/lib/cfinstall.jar", "hf");

		install();

		// Order is lib, then cfsetup, then web root; the web-root file is backed up twice, to
		// wwwbak and to the instance backup's wwwroot.
		assertEquals(Arrays.asList("Modified:\t" + path("cf/cfusion/lib/serialfilter.txt"),
			"Modified:\t" + path("cf/config/cfsetup/setup.jar"), "Modified:\t" + path("cf/cfusion/wwwroot/index.cfm")),
			log("cf/cfusion/backup/hf.log"));
		assertEquals("v1", read("setupbak/setup.jar"));
		assertEquals("v1", read("wwwbak/index.cfm"));
		assertEquals("v1", read("cf/cfusion/backup/wwwroot/index.cfm"));
		// serialfilter.txt is logged as Modified yet gets no backup and its hotfix copy is
		// removed, while cfinstall.jar gets no backup and no log line.
		assertFalse(new File(root, "cf/cfusion/backup/lib/serialfilter.txt").exists());
		assertFalse(new File(root, "hf/cfusion/lib/serialfilter.txt").exists());
		assertFalse(new File(root, "cf/cfusion/backup/lib/cfinstall.jar").exists());
	}

	@Test
	public void solrInConfiguredJettyKeepsNewerSolr() throws Exception
	{
		layout("j2ee");
		proxy.setVariable("DELETE_FILES_LIB", "/jetty/lib/old.jar");
		// The WDDX packet's string names the solr multicore folder; its parent, root/jetty,
		// becomes JETTY_PATH as asserted below.
		file("cf/cfusion/lib/neo-solr.xml", "<wddxPacket><data><string>" + path("jetty/multicore") + "</string></data></wddxPacket>");
		new File(root, "jetty/multicore").mkdirs();
		// Installed solr-core 8.11.2 is newer than the hotfix's 5.5.0, so the hotfix solr.war and
		// solr folder are dropped and the newer-version message is printed.
		war("jetty/webapps/solr.war", "WEB-INF/lib/solr-core-8.11.2.jar");
		file("jetty/lib/jetty.jar", "v1");
		file("jetty/lib/old.jar", "old");
		file("jetty/etc/jetty-ipaccess.xml", "mine");
		war("hf/cfusion/jetty/webapps/solr.war", "WEB-INF/lib/solr-core-5.5.0.jar");
		file("hf/cfusion/jetty/solr/solr.xml", "hf");
		file("hf/cfusion/jetty/lib/jetty.jar", "v2");
		file("hf/cfusion/jetty/etc/jetty-ipaccess.xml", "hf");
		// Captures standard output to count the message; finally restores it even when install
		// throws.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			install();
		}
		finally
		{
			System.setOut(stdout);
		}

		assertEquals(path("jetty"), proxy.substitute("$JETTY_PATH$"));
		assertEquals(Arrays.asList("Removed:\t" + path("jetty/lib/old.jar"), "Modified:\t" + path("jetty/lib/jetty.jar")),
			log("cf/cfusion/backup/hf.log"));
		assertEquals("v1", read("cf/cfusion/backup/jetty/lib/jetty.jar"));
		assertEquals("old", read("cf/cfusion/backup/jetty/lib/old.jar"));
		for (String dropped : new String[] {"webapps/solr.war", "solr/solr.xml", "etc/jetty-ipaccess.xml"})
		{
			assertFalse(dropped, new File(root, "hf/cfusion/jetty/" + dropped).exists());
		}
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts matches:
		// "xAx" split on "A" gives 2 pieces, one match.
		assertEquals(1, out.toString().split("New Solr Version detected.", -1).length - 1);
	}

	@Test
	public void withoutConfiguredJettyTheHotfixJettyIsDropped() throws Exception
	{
		layout("j2ee");
		file("hf/cfusion/jetty/lib/jetty.jar", "v2");

		install();

		// Without neo-solr.xml no jetty path is found, so the hotfix jetty folder is deleted and
		// nothing is logged.
		assertEquals(Arrays.asList(), log("cf/cfusion/backup/hf.log"));
		assertFalse(new File(root, "hf/cfusion/jetty").exists());
	}

	@Test
	public void apiManagerIsBackedUpAndLogged() throws Exception
	{
		// No layout here, so the instance variables stay unset and only the API manager branch is
		// exercised.
		proxy.setVariable("HOTFIX_APIMANAGER", "true");
		proxy.setVariable("APIMANAGER_EXISTS", "true");
		proxy.setVariable("DELETE_FILES_LIB_APIM", "/lib/dead.jar");
		paths("APIMANAGER_PATH", "apim", "APIMANAGER_BACKUP_PATH", "apimbak", "APIMANAGER_DATA_DIR", "hfapim");
		// stale.txt checks that the backup folder is emptied before new backups go in.
		file("apimbak/stale.txt", "stale");
		file("apim/lib/updates/u1.jar", "u");
		file("apim/lib/core.jar", "v1");
		file("apim/lib/dead.jar", "dead");
		file("hfapim/lib/core.jar", "v2");
		file("hfapim/bin/new.sh", "new");

		install();

		// This log, hotfix_filelist.log in the backup folder, puts the DELETE_FILES_LIB_APIM
		// removals last, after Added and Modified, unlike the instance log.
		assertEquals(Arrays.asList("Removed:\t" + path("apim/lib/updates/u1.jar"), "Added:\t" + path("apim/bin/new.sh"),
			"Modified:\t" + path("apim/lib/core.jar"), "Removed:\t" + path("apim/lib/dead.jar")), log("apimbak/hotfix_filelist.log"));
		assertEquals("v1", read("apimbak/lib/core.jar"));
		assertEquals("dead", read("apimbak/lib/dead.jar"));
		assertEquals("u", read("apimbak/lib/updates/u1.jar"));
		assertFalse(new File(root, "apimbak/stale.txt").exists());
		assertFalse(new File(root, "apim/lib/dead.jar").exists());
	}

	@Test
	public void macUninstallFoldersAreRestricted() throws Exception
	{
		// Forces the Mac branch; setPosixFilePermissions needs a POSIX file system to run this
		// test.
		System.setProperty("os.name", "Mac OS X");
		layout("j2ee");
		paths("JETTY_PATH", "jetty");
		// Uninstall folders under the instance, its jetty, JETTY_PATH and jnbridge start at
		// rwxr-xr-x and must end owner-only, as must each registry file inside.
		String[] dirs = {"cf/cfusion/uninstall", "cf/cfusion/jetty/uninstall", "jetty/uninstall", "cf/cfusion/jnbridge/uninstall"};
		for (String dir : dirs)
		{
			file(dir + "/.com.zerog.registry.xml", "reg");
			Files.setPosixFilePermissions(new File(root, dir).toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
		}

		install();

		for (String dir : dirs)
		{
			assertEquals(dir, "rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(root, dir).toPath())));
			assertEquals(dir, "rw-------", PosixFilePermissions.toString(
				Files.getPosixFilePermissions(new File(root, dir + "/.com.zerog.registry.xml").toPath())));
		}
	}

	@Test
	public void solarisDropsExcludedSuffix() throws Exception
	{
		System.setProperty("os.name", "SunOS");
		layout("j2ee");
		// With os.name SunOS, hotfix files ending in this suffix are deleted from hf and never
		// logged.
		proxy.setVariable("DO_NOT_INSTALL_FILELIST_SUFFIX", ".sol");
		file("hf/cfusion/lib/skip.sol", "x");
		file("hf/cfusion/lib/new.jar", "new");

		install();

		assertEquals(Arrays.asList("Added:\t" + path("cf/cfusion/lib/new.jar")), log("cf/cfusion/backup/hf.log"));
		assertFalse(new File(root, "hf/cfusion/lib/skip.sol").exists());
	}

	@Test
	public void versionCompareOrdersNumerically()
	{
		// Parts compare as numbers: 11 beats 5, 10 beats 9 though "10" sorts before "9" as text,
		// and missing parts count as zero, so 9.1 equals 9.1.0 but is below 9.1.1.
		assertTrue(Logger.versionCompare("8.11.2", "5.5.0") > 0);
		assertTrue(Logger.versionCompare("9.9", "10.0") < 0);
		assertTrue(Logger.versionCompare("9.1", "9.1.1") < 0);
		assertEquals(0, Logger.versionCompare("9.1", "9.1.0"));
		assertEquals(0, Logger.versionCompare("8.11.2", "8.11.2"));
	}

	@Test
	public void solrWarVersionIsReadFromSolrCore() throws Exception
	{
		// A -SNAPSHOT suffix is stripped from the version; a war with no solr-core jar yields
		// null.
		war("snapshot.war", "WEB-INF/lib/solr-core-5.5.0-SNAPSHOT.jar");
		war("plain.war", "WEB-INF/lib/lucene-core-5.5.0.jar");
		assertEquals("5.5.0", Logger.getSolrWarVersion(path("snapshot.war")));
		assertNull(Logger.getSolrWarVersion(path("plain.war")));
	}

	@Test
	public void fileListingIsSortedAndRecursiveAndRefusesNonFolders() throws Exception
	{
		file("d/b/c.txt", "c");
		file("d/a.txt", "a");
		// Depth-first in name order, listing folders as well as files: a.txt, then b, then b's
		// contents.
		assertEquals(Arrays.asList(new File(root, "d/a.txt"), new File(root, "d/b"), new File(root, "d/b/c.txt")),
			Logger.getFileListing(new File(root, "d")));
		try
		{
			Logger.getFileListing(new File(root, "missing"));
			fail("missing folder");
		}
		catch (FileNotFoundException expected)
		{
		}
		// A missing folder raises FileNotFoundException, while null or a plain file raise
		// IllegalArgumentException.
		for (File refused : new File[] {null, new File(root, "d/a.txt")})
		{
			try
			{
				Logger.getFileListing(refused);
				fail("refused " + refused);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}
}
