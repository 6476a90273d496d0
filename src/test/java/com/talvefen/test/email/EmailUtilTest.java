/*
 * Sends mail through EmailUtil to a GreenMail SMTP server on a free loopback port and inspects
 * what arrives. Setup writes a 4×4 PNG logo and a text file to a temp dir and loads mailSender and
 * logoUrl into PropertiesUtil. It then starts the server and builds EmailUtil in a Spring context
 * whose JavaMailSender points at that port. Mailboxes are purged before each test, so received()
 * can take the first message as the one just sent.
 */
package com.talvefen.test.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.talvefen.base.email.EmailUtil;
import com.talvefen.base.util.PropertiesUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/** Outside the library's packages, as a program is, so that the scan reads only the library's classes. */
public class EmailUtilTest {

	private static GreenMail greenMail;
	private static EmailUtil emailUtil;
	private static File attachment;

	/** EmailUtil as a program gets it: found by a scan, with the program's JavaMailSender injected. */
	private static EmailUtil emailUtil(int port) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The sender is registered before the scan and refresh so the scanned EmailUtil gets it
		// injected. Each call builds a new context with its own port.
		context.registerBean(JavaMailSender.class, () -> {
			JavaMailSenderImpl sender = new JavaMailSenderImpl();
			sender.setHost("127.0.0.1");
			sender.setPort(port);
			return sender;
		});
		context.scan("com.talvefen.base.email");
		context.refresh();
		return context.getBean(EmailUtil.class);
	}

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = Files.createTempDirectory("mail").toFile();
		File logo = new File(dir, "logo.png");
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", logo);
		attachment = new File(dir, "report.txt");
		Files.writeString(attachment.toPath(), "report body");
		// These are loaded before any send; mailSender becomes the From address, as
		// textMailArrives checks.
		PropertiesUtil.loadProperties(("mailSender=noreply@talvefen.test\nlogoUrl=" + logo.toURI()).getBytes(StandardCharsets.UTF_8));
		// dynamicPort takes a free port, and the real port is read back from getSmtp().
		greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
		greenMail.start();
		emailUtil = emailUtil(greenMail.getSmtp().getPort());
	}

	@AfterClass
	public static void stopServer() {
		greenMail.stop();
	}

	@Before
	public void purge() throws Exception {
		greenMail.purgeEmailFromAllMailboxes();
	}

	private static MimeMessage received() {
		// Waits up to 5000 ms for one message; index 0 is the first one received.
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		return greenMail.getReceivedMessages()[0];
	}

	@Test
	public void textMailArrives() throws Exception {
		assertTrue(emailUtil.sendTextMessage("user@talvefen.test", "Hello", "plain body"));
		MimeMessage message = received();
		assertEquals("noreply@talvefen.test", message.getFrom()[0].toString());
		assertEquals("Hello", message.getSubject());
		// trim drops the line ending that the body gains in transport.
		assertEquals("plain body", GreenMailUtil.getBody(message).trim());
	}

	@Test
	public void htmlMailCarriesLogoAndAttachment() throws Exception {
		assertTrue(emailUtil.sendMimeMessage("user@talvefen.test", "标题", "<img src='cid:logo'/>"));
		MimeMessage message = received();
		assertEquals("标题", message.getSubject());
		String raw = GreenMailUtil.getWholeMessage(message);
		// The cid:logo reference in the body points at an inline part with Content-ID <logo>,
		// built from logoUrl.
		assertTrue(raw, raw.contains("Content-ID: <logo>"));

		// Purging again means received() returns the second mail.
		greenMail.purgeEmailFromAllMailboxes();
		assertTrue(emailUtil.sendMimeMessage("user@talvefen.test", "With file", "<p>see file</p>", List.of(attachment.getPath())));
		MimeMultipart parts = (MimeMultipart) received().getContent();
		// The attachment is the last body part, and its file name is the full path that was passed
		// in.
		assertEquals(attachment.getPath(), parts.getBodyPart(parts.getCount() - 1).getFileName());
		// Adding an attachment keeps the inline logo.
		assertTrue(GreenMailUtil.getWholeMessage(greenMail.getReceivedMessages()[0]).contains("Content-ID: <logo>"));
	}

	@Test
	public void unreachableServerGivesFalse() throws Exception {
		int closedPort;
		// A port that is bound and released at once has nothing listening, so connections to it
		// are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		EmailUtil unreachable = emailUtil(closedPort);
		// Both send methods report the failed connection as false rather than throwing.
		assertFalse(unreachable.sendTextMessage("user@talvefen.test", "Hello", "body"));
		assertFalse(unreachable.sendMimeMessage("user@talvefen.test", "Hello", "<p>body</p>"));
	}
}
