/*
 * Base for alert handlers: each has a configured name and accepts messages whose type equals that
 * name.
 */
package com.ixdavex.commons.aider.alert;

public abstract class Alert{
	private String name;
	
	public Alert(String name){
		this.name = name;
	}
	
	public String getName(){
		return this.name;
	}
	
	public boolean canHandle(AlertMessage message){
		return message.getType().equals(getName());
	}
	
	public abstract void alert(AlertMessage m);
}
