/*
 * Tests the property store, the XML settings lookup and the version strings. The settings test
 * sets application-config itself before each lookup, because SettingsLoader reads that property on
 * every call and parses again whenever it names a different file.
 */
package com.ixdavex.commons.aider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixdavex.commons.aider.version.VersionManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationSettingsTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void propertiesAndApplicationHome() {
		ApplicationUtils.setProperty("some-key", "some-value");
		assertEquals("some-value", ApplicationUtils.getProperty("some-key"));
		assertNull(ApplicationUtils.getProperty("never-set"));
		// setApplicationHome takes the name of an environment variable, not a path, so the home
		// read back is the value of PATH.
		ApplicationUtils.setApplicationHome("PATH");
		assertEquals(System.getenv("PATH"), ApplicationUtils.getApplicationHome());
	}

	@Test
	public void settingsAreElementPathsOfTheNamedFile() throws Exception {
		File first = folder.newFile("first.settings");
		Files.write(first.toPath(), "<configuration><mail><smtp-host>mail.one</smtp-host></mail></configuration>".getBytes());
		File second = folder.newFile("second.settings");
		Files.write(second.toPath(), "<configuration><mail><smtp-host>mail.two</smtp-host></mail></configuration>".getBytes());

		ApplicationUtils.setProperty("application-config", first.getPath());
		assertEquals("mail.one", SettingsLoader.getProperty("configuration.mail.smtp-host"));
		// A missing element gives null, and so does a wrong first name, because the first path
		// element must equal the document element itself.
		assertNull(SettingsLoader.getProperty("configuration.mail.smtp-port"));
		assertNull(SettingsLoader.getProperty("settings.mail.smtp-host"));
		// Naming the second file makes SettingsLoader parse again, since it compares the property
		// with the name of the file it loaded last.
		ApplicationUtils.setProperty("application-config", second.getPath());
		assertEquals("mail.two", SettingsLoader.getProperty("configuration.mail.smtp-host"));
		// A file that fails to parse leaves no settings and clears the loaded name, so the lookup
		// gives null rather than the second file's value.
		ApplicationUtils.setProperty("application-config", new File(folder.getRoot(), "missing.settings").getPath());
		assertNull(SettingsLoader.getProperty("configuration.mail.smtp-host"));
	}

	@Test
	public void versionComesFromThePackageAnnotation() {
		assertEquals("Aider Version v2.0.0.10", VersionManager.getVersionString());
		assertEquals("v2.0.0.10", VersionManager.getVersion());
		assertEquals("Tue Oct 27 2009", VersionManager.getVersionDate());
	}
}
