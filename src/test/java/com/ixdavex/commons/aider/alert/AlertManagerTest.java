/*
 * Tests AlertManager end to end. With no alert-config property or file, it throws
 * AlertConfigurationNotFoundException. With settings that point at a local SMTPS server, it sends
 * a MailAlertMessage whose recipient, sender, subject, body and attachment are then read back from
 * that server. Methods run in name order, so the missing-configuration test runs before the mail
 * test sets alert-config. The mail test starts the GreenMail server, which is reached only by
 * reflection, and the server is stopped after the class.
 */
package com.ixdavex.commons.aider.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixdavex.commons.aider.ApplicationUtils;
import com.ixdavex.commons.aider.exceptions.AlertConfigurationNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AlertManagerTest {
	@ClassRule public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Held as Object because GreenMail's classes come from a separate loader, so the test can use
	 * them only through call.
	 */
	private static Object greenMail;

	/**
	 * GreenMail runs in a class loader of its own, so that its JavaMail default session is not the
	 * one MailAlert opens with an authenticator.
	 */
	private static int startSmtpsServer(String user, String password) throws Exception {
		List<URL> urls = new ArrayList<URL>();
		// Every class path entry goes to a loader whose parent is the platform loader, so
		// GreenMail and JavaMail are loaded a second time and their classes are not the test's
		// own.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.add(new File(entry).toURI().toURL());
		ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		int port;
		// Binding port 0 returns a free port; the socket is closed at once so that GreenMail can
		// bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Class<?> setup = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
		greenMail = loader.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setup)
				.newInstance(setup.getConstructor(int.class, String.class, String.class).newInstance(port, "127.0.0.1", "smtps"));
		// The login and the address are both the user name, to match the sender and
		// sender-password written into the application settings.
		call("setUser", new Class<?>[] {String.class, String.class, String.class}, user, user, password);
		call("start", new Class<?>[0]);
		return port;
	}

	/**
	 * Finds a public GreenMail method by name and exact parameter types and invokes it; primitive
	 * types must match as declared, as with long.class and int.class for waitForIncomingEmail.
	 */
	private static Object call(String method, Class<?>[] types, Object... args) throws Exception {
		return greenMail.getClass().getMethod(method, types).invoke(greenMail, args);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// The field is still null when the mail test never reached startSmtpsServer, and then
		// there is nothing to stop.
		if (greenMail != null) call("stop", new Class<?>[0]);
	}

	@Test
	public void aMissingConfigurationThrows() {
		try {
			AlertManager.getAlertManager();
			fail("no alert-config property");
		} catch (AlertConfigurationNotFoundException expected) {
		}
		// A property that names a file which does not exist also throws, so both the property and
		// the file are required.
		ApplicationUtils.setProperty("alert-config", new File(folder.getRoot(), "missing.settings").getPath());
		try {
			AlertManager.getAlertManager();
			fail("no alert-config file");
		} catch (AlertConfigurationNotFoundException expected) {
		}
	}

	@Test
	public void mailWithAttachmentReachesTheServer() throws Exception {
		int port = startSmtpsServer("alerts@localhost", "secret");
		File settings = folder.newFile("app.settings");
		// Gives the mail host, the port just bound and the sender's credentials as the elements
		// behind dotted keys such as configuration.mail.smtp-host.
		Files.write(settings.toPath(), ("<configuration><mail><smtp-host>127.0.0.1</smtp-host><smtp-port>" + port
				+ "</smtp-port><sender>alerts@localhost</sender><sender-password>secret</sender-password></mail></configuration>").getBytes());
		File alerts = folder.newFile("alert.settings");
		// Each alert element maps a handler class to a name; getAlertName resolves MailAlert back
		// to mail, and the message type mail selects that handler.
		Files.write(alerts.toPath(), ("<alert-config><alert><type>" + MailAlert.class.getName()
				+ "</type><name>mail</name></alert></alert-config>").getBytes());
		File report = folder.newFile("report.txt");
		Files.write(report.toPath(), "disk almost full".getBytes());
		ApplicationUtils.setProperty("application-config", settings.getPath());
		ApplicationUtils.setProperty("alert-config", alerts.getPath());

		AlertManager manager = AlertManager.getAlertManager();
		assertEquals("mail", manager.getAlertName(MailAlert.class));
		// the alert's properties are the system properties: trust GreenMail's certificate
		System.setProperty("mail.smtp.socketFactory.class", "com.icegreen.greenmail.util.DummySSLSocketFactory");
		MailAlertMessage msg = new MailAlertMessage();
		msg.setType("mail");
		msg.setTo("ops@localhost");
		msg.setSubject("Server alert");
		// The non-ASCII characters check that the body survives encoding on its way through the
		// server.
		msg.setMessage("See the report - Grüße, 25 °C.");
		msg.addAttachment(report.getPath());
		manager.notifyAlert(msg);

		// Waits up to 5000 ms for one message; the call returns false on timeout, which fails the
		// assertion.
		assertTrue((Boolean) call("waitForIncomingEmail", new Class<?>[] {long.class, int.class}, 5000L, 1));
		Object received = ((Object[]) call("getReceivedMessages", new Class<?>[0]))[0];
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// The received message belongs to GreenMail's loader, so it is written out as raw bytes
		// and parsed again with the test's own JavaMail classes.
		received.getClass().getMethod("writeTo", OutputStream.class).invoke(received, raw);
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray()));
		assertEquals("ops@localhost", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("alerts@localhost", mail.getFrom()[0].toString());
		assertEquals("Server alert", mail.getSubject());
		// The body is the first part of the multipart message and the attachment the second, named
		// by the file's base name rather than its full path.
		Multipart parts = (Multipart) mail.getContent();
		assertEquals("See the report - Grüße, 25 °C.", parts.getBodyPart(0).getContent());
		Part attachment = parts.getBodyPart(1);
		assertEquals("report.txt", attachment.getFileName());
		assertEquals("disk almost full", new String(attachment.getInputStream().readAllBytes()));
	}
}
