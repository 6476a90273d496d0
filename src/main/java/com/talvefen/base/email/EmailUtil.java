/*
 * Spring service that sends mail through an injected JavaMailSender, either as plain text or as
 * UTF-8 HTML with an inline logo and optional file attachments. The sender address and the logo
 * URL come from the ConfigureFile keys mailSender and logoUrl. Each send method catches every
 * Exception, logs a warning naming the recipient, and returns false; it returns true only after
 * send returns normally. The HTML methods register content handlers on the JVM-wide default
 * CommandMap before building each message.
 */
package com.talvefen.base.email;

import com.talvefen.base.config.ConfigureFile;

import java.io.File;
import java.util.List;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;

/**
 * 邮件发送工具类
 * 
 * 
 */
@Service
public class EmailUtil {

	private static final Logger logger = Logger.getLogger(EmailUtil.class);

	/**
	 * 邮件发送接口类
	 */
	@Autowired
	private JavaMailSender javaMailSender;

	/**
	 * 发送普通邮件
	 * 
	 * @param toAddress
	 *            收件人
	 * @param subject
	 *            邮件标题
	 * @param content
	 *            邮件内容
	 * @return 是否正常发送
	 */
	public boolean sendTextMessage(String toAddress, String subject, String content) {

		// Stays false on every catch path and is set to true only after send completes without
		// throwing.
		boolean sendEmailFlag = false;
		try {
			SimpleMailMessage mail = new SimpleMailMessage();
			// If mailSender is unset, getProperty returns an empty string rather than null, so the
			// sender address is empty.
			mail.setFrom(ConfigureFile.getInstance().getProperty(
					"mailSender"));
			mail.setTo(toAddress);
			mail.setSubject(subject);
			mail.setText(content);

			// A MailException from the transport is caught below and turned into a false return
			// instead of being rethrown.
			javaMailSender.send(mail);
		} catch (MailException e) {
			logger.warn("向" + toAddress + "进行发送邮件操作，发送过程出现异常" + e);
			return sendEmailFlag;
		} catch (Exception e) {
			// Catches any remaining Exception, such as one from building the message, so none
			// escapes to the caller.
			logger.warn("向" + toAddress + "进行发送邮件操作，出现未知异常" + e);
			return sendEmailFlag;
		}
		sendEmailFlag = true;
		return sendEmailFlag;

	}

	/**
	 * 发送html形式邮件
	 * 
	 * @param toAddress
	 *            收件人
	 * @param subject
	 *            邮件标题
	 * @param content
	 *            邮件内容
	 * @param fileNames
	 *            附件名
	 * @return 是否正常发送
	 */
	public boolean sendMimeMessage(String toAddress, String subject, String content, List<String> fileNames) {

		boolean sendEmailFlag = false;

		try {
			// Maps the HTML, XML, plain-text, multipart and RFC 822 types to com.sun.mail
			// handlers, so the activation framework can find a handler for each part. The cast
			// requires the default map to be a MailcapCommandMap.
			MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
			mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
			mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
			mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
			mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
			mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
			// Reinstalls the map as the JVM-wide default; because this runs on every call, the
			// same entries are added each time.
			CommandMap.setDefaultCommandMap(mc);

			MimeMessage message = javaMailSender.createMimeMessage();
			// The true flag makes the message multipart, which addInline and addAttachment need;
			// utf-8 sets the encoding of the subject and text.
			MimeMessageHelper helper = new MimeMessageHelper(message, true, "utf-8");

			helper.setFrom(ConfigureFile.getInstance().getProperty(
					"mailSender"));
			helper.setTo(toAddress);
			helper.setSubject(subject);
			// The true flag sends the body as HTML instead of plain text.
			helper.setText(content, true);
			
			// 为邮件添加logo
			Resource imageResource=new UrlResource(ConfigureFile.getInstance().getProperty("logoUrl"));
			// Attaches the image under content ID logo, so the HTML can show it with src cid:logo.
			// A blank logoUrl gives an empty URL string, which UrlResource rejects with a
			// MalformedURLException that the generic catch handles.
			helper.addInline("logo", imageResource);

			// A null list means no attachments. Each name serves both as a local file path and as
			// the displayed attachment name, so a full path such as /tmp/a.pdf appears as the
			// name.
			if (fileNames != null) {
				for (String fileName : fileNames) {
					helper.addAttachment(fileName, new File(fileName));// 添加附件
				}
			}

			javaMailSender.send(message);

		} catch (MailException e) {
			logger.warn("向" + toAddress + "进行发送邮件操作，发送过程出现异常" + e);
			return sendEmailFlag;

		} catch (MessagingException e) {
			// MessagingException comes from building the message, such as setting addresses or
			// adding parts, before anything is sent.
			logger.warn("向" + toAddress + "进行发送邮件操作，邮件内容出现异常" + e);
			return sendEmailFlag;

		} catch (Exception e) {
			logger.warn("向" + toAddress + "进行发送邮件操作，出现未知异常" + e);
			return sendEmailFlag;
		}

		sendEmailFlag = true;
		return sendEmailFlag;

	}
	
	/**
	 * 不包含附件的html邮件
	 * 
	 * @param toAddress
	 *            收件人
	 * @param subject
	 *            邮件标题
	 * @param content
	 *            邮件内容
	 * @return 是否正常发送
	 */
	public boolean sendMimeMessage(String toAddress, String subject, String content) {

		// Runs the same steps as the four-argument overload, but without the attachment loop.
		boolean sendEmailFlag = false;

		try {
			MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
			mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
			mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
			mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
			mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
			mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
			CommandMap.setDefaultCommandMap(mc);

			MimeMessage message = javaMailSender.createMimeMessage();
			MimeMessageHelper helper = new MimeMessageHelper(message, true, "utf-8");

			helper.setFrom(ConfigureFile.getInstance().getProperty(
					"mailSender"));
			helper.setTo(toAddress);
			helper.setSubject(subject);
			helper.setText(content, true);
			
			// 为邮件添加logo
			Resource imageResource=new UrlResource(ConfigureFile.getInstance().getProperty("logoUrl"));
			helper.addInline("logo", imageResource);
			
			javaMailSender.send(message);

		} catch (MailException e) {
			logger.warn("向" + toAddress + "进行发送邮件操作，发送过程出现异常" + e);
			return sendEmailFlag;

		} catch (MessagingException e) {
			logger.warn("向" + toAddress + "进行发送邮件操作，邮件内容出现异常" + e);
			return sendEmailFlag;

		} catch (Exception e) {
			logger.warn("向" + toAddress + "进行发送邮件操作，出现未知异常" + e);
			return sendEmailFlag;
		}

		sendEmailFlag = true;
		return sendEmailFlag;

	}

}
