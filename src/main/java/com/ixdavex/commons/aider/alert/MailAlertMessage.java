/*
 * Mail alert message that carries attachment file paths or URLs in insertion order; addAttachment
 * ignores duplicates, and getAttachments returns the list itself.
 */
package com.ixdavex.commons.aider.alert;

import java.util.ArrayList;
import java.util.List;

public class MailAlertMessage extends AlertMessage{
	private static final long serialVersionUID = 1L;
	private List<String> attachments = new ArrayList<String>();
	
	public void addAttachment(String file){
		if (!attachments.contains(file))
			attachments.add(file);
	}
	
	public List<String> getAttachments(){
		return attachments;
	}
}
