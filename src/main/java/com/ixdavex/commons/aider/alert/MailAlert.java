/*
 * Sends an alert as email over SMTP with STARTTLS, using host, port, sender and password read from
 * SettingsLoader when each instance is built. alert builds a MIME message with makeMessage, sends
 * it, and logs any failure rather than rethrowing it. A message with attachments becomes a
 * multipart: a UTF-8 text part, then one part per attachment. Each attachment is a local file if
 * one exists at that path, otherwise a URL.
 */
package com.ixdavex.commons.aider.alert;

import com.ixdavex.commons.aider.SettingsLoader;

import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

public class MailAlert extends Alert{
	private Logger logger = Logger.getLogger(MailAlert.class);
	/**
	 * This is the JVM-wide system properties object, so the SMTP settings the constructor puts
	 * here are visible to the whole process.
	 */
	private Properties props = System.getProperties();
	
	private String SMTP_HOST = SettingsLoader.getProperty("configuration.mail.smtp-host");
	private String SMTP_PORT = SettingsLoader.getProperty("configuration.mail.smtp-port");
	private String SMTP_USER = SettingsLoader.getProperty("configuration.mail.sender");
	private String SMTP_PASS = SettingsLoader.getProperty("configuration.mail.sender-password");

	
	public MailAlert(String name){
		super(name);
		props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.host", SMTP_HOST);
        props.put("mail.smtp.port", SMTP_PORT);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.socketFactory.port", SMTP_PORT);
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
	}
	
	private Message makeMessage(AlertMessage m){
		try{
			// Other message kinds yield null, which alert then hands to Transport.send; that
			// failure is logged.
			if(!(m instanceof MailAlertMessage)) return null;
            logger.debug("makeMessage, inside this method");
			// getDefaultInstance creates the shared session on its first call, and later calls
			// from any instance get that same session back.
			Session session=Session.getDefaultInstance(props, new Authenticator(){
				protected PasswordAuthentication getPasswordAuthentication(){
					return new PasswordAuthentication(SMTP_USER, SMTP_PASS);
				}
			});
			
			Message msg= new MimeMessage(session);
			msg.setFrom(new InternetAddress(SMTP_USER));
			// The To field may hold several comma-separated addresses; false turns off strict
			// parsing.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(m.getTo(),false));
			
			if (m.getSubject() != null) msg.setSubject(m.getSubject());
			msg.setSentDate(new Date());
			
			
			if(((MailAlertMessage)m).getAttachments().size() > 0){
				Multipart multipart = new MimeMultipart();
				msg.setContent(multipart);
			
				MimeBodyPart txt = new MimeBodyPart();
				txt.setText(m.getMessage());
				txt.setContent(m.getMessage(), "text/plain; charset=UTF-8");
				multipart.addBodyPart(txt);

				
				MimeBodyPart attachment = null;
				DataSource source = null; 
				String filename = null;
				
				for(String file: ((MailAlertMessage)m).getAttachments()){
					attachment = new MimeBodyPart();
					source = null;
					filename = file;
					File localfile = new File(file);
					if (localfile.exists()){
						int index = file.lastIndexOf(File.separator);
						// index > 0 leaves a path whole when its only separator is at the start:
						// "/tmp/a.pdf" gives "a.pdf", but "/a.pdf" stays "/a.pdf".
						if (index > 0)
							filename = file.substring(index+1);
						source = new FileDataSource(new File(file));
					}else{
						// A path that does not exist locally is treated as a URL. "docs/a.txt"
						// gets the name "a.txt", then new URL throws for the missing protocol, so
						// makeMessage returns null.
						int index = file.lastIndexOf("/");
						if (index > 0)
							filename = file.substring(index+1);
						source = new URLDataSource(new URL(file));
					}
					attachment.setDataHandler(new DataHandler(source));
					attachment.setDisposition("attachment");
					attachment.setFileName(filename);
					
					multipart.addBodyPart(attachment);
				}
				return msg;
			}
			// setContent on the next line replaces this text with an explicit UTF-8 plain-text
			// type.
			if (m.getMessage() != null)  msg.setText(m.getMessage()); 
			// A message without text goes out with an empty body.
			msg.setContent(m.getMessage() != null ? m.getMessage() : "", "text/plain; charset=UTF-8");

			return msg;
		}catch(Exception e){
			logger.error("makeMessage, ", e);
		}
		return null;
	}

	@Override
	public void alert(AlertMessage m){
		try{
			Message msg = makeMessage(m);
			Transport.send(msg);
			logger.info("Mail Alert send [ "+m.getFrom()+" -> "+m.getTo()+" ]");
			logger.debug("alert, mail alert send "+m);
		}catch(Exception e){
			logger.error("alert, ", e);
		}
	}
}
