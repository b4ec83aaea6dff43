/*
 * Checks ProfileManager against the configuration on the test classpath. Keys of the total file
 * answer both bare and as total.key, keys of other files only as file.key, and the typed getters
 * fall back to their defaults. It also loads ProfileRoot in an isolated class loader to see where
 * autoconf is created, and rewrites the j4log file to see logger levels follow it.
 */
package com.qq.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProfileManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsTotalPlainAndEveryFileByItsName() {
		assertEquals("msg.test", ProfileManager.getByKey("msgHost"));
		assertEquals("msg.test", ProfileManager.getByKey("total.msgHost"));
		assertEquals("value", ProfileManager.getByKey("other.name"));
		// name is set only in the other file, so the bare key gives null.
		assertNull(ProfileManager.getByKey("name"));
		ProfileBean bean = ProfileManager.getInstance();
		assertEquals("msg.test", bean.getMsgHost());
		assertEquals(8000, bean.getMsgPort());
		assertTrue(bean.isSystemOut());
	}

	@Test
	public void typedGettersFallBackToTheirDefaults() {
		assertEquals("value", ProfileManager.getStringByKey("other.name", "default"));
		assertEquals("default", ProfileManager.getStringByKey("missing", "default"));
		assertEquals(8000, ProfileManager.getIntByKey("msgPort", 0));
		assertEquals(7, ProfileManager.getIntByKey("number", 7));
		assertEquals(12345678901L, ProfileManager.getLongByKey("count", 0));
		assertEquals(5L, ProfileManager.getLongByKey("missing", 5));
		assertTrue(ProfileManager.getBoolByKey("systemOut", false));
		assertTrue(ProfileManager.getBoolByKey("flag", true));
	}

	@Test
	public void autoconfIsMadeBesideJ4logPropertyWhenNotOnTheClasspath() throws Exception {
		File root = tmp.newFolder();
		new File(root, "j4log.property").createNewFile();
		URL classes = ProfileRoot.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent stops delegation to the test's classpath, so ProfileRoot gets fresh static
		// state and sees only its classes and the temporary folder holding j4log.property.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes, root.toURI().toURL() }, null)) {
			Class<?> profileRoot = loader.loadClass(ProfileRoot.class.getName());
			Method reInit = profileRoot.getDeclaredMethod("reInit");
			reInit.setAccessible(true);
			reInit.invoke(null);
			Field path = profileRoot.getDeclaredField("AUTOCONF_PATH");
			path.setAccessible(true);
			// With no autoconf on the classpath, the path resolves beside j4log.property, and the
			// folder is created there.
			assertEquals(new File(root, "autoconf").getPath(), path.get(null));
			assertTrue(new File(root, "autoconf").isDirectory());
		}
	}

	@Test
	public void j4logSetsLevelsAtStartAndOnUpdate() throws Exception {
		// Touches ProfileManager so its start-up configuration, including the j4log levels, is
		// applied before the level is read.
		ProfileManager.getpath();
		Logger coreErrorLog = Logger.getLogger("CoreErrorLog");
		assertEquals(Level.WARNING, coreErrorLog.getLevel());
		try {
			rewriteJ4log("CoreErrorLog.level=FINE\n");
			assertEquals(Level.FINE, coreErrorLog.getLevel());
		} finally {
			// Restores the start level so later tests still see WARNING.
			rewriteJ4log("CoreErrorLog.level=WARNING\n");
		}
	}

	private static void rewriteJ4log(String content) throws Exception {
		try (FileOutputStream out = new FileOutputStream(ProfileManager.getpath() + "/j4log")) {
			out.write(content.getBytes("UTF-8"));
		}
		// Calling notifyAllInterface by hand replays the notification a push ends with, so
		// registered listeners reload the rewritten j4log file.
		new NotifyFileUpdate().notifyAllInterface("j4log");
	}
}
