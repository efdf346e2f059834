/*
 * Carries one alert as plain serializable data. The caller sets the type, sender, recipient,
 * subject and body, and the getters return them unchanged with no checks, so any field may still
 * be null when notifyAlert receives the message.
 */
package com.ixdavex.commons.aider.alert;

import java.io.Serializable;

/**
 * The message handed to AlertManager.notifyAlert; its type names the alert handler that sends it.
 */
public class AlertMessage implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * In the mail test the type is set to the alert's name element, mail, and that name selects
	 * the handler.
	 */
	private String type;
	private String from;
	private String to;
	private String subject;
	private String message;
	
	public String getType(){
		return type;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getFrom(){
		return from;
	}
	
	public void setFrom(String from){
		this.from = from;
	}
	
	public String getTo(){
		return to;
	}
	
	public void setTo(String to){
		this.to = to;
	}
	
	public String getSubject(){
		return subject;
	}
	
	public void setSubject(String subject){
		this.subject = subject;
	}
	
	public String getMessage(){
		return message;
	}
	
	public void setMessage(String message){
		this.message = message;
	}
}
