/*
 * Builds a sample command document in memory; main only sets the application home. makeCmd puts
 * two elements under one command root: a data element with camera and user IDs, and an info
 * element with a transaction ID, a timestamp and a processor name.
 */
package com.ixdavex.commons.aider.test;

import com.ixdavex.commons.aider.ApplicationUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class ProcessorTest {
	
	public static Document makeCmd() {
		Document xml = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			xml = builder.newDocument();
			Element command = xml.createElement("command");
			Element info = xml.createElement("info");
			Element data = xml.createElement("data");
			Element transactionID = xml.createElement("transaction-id");
			Text transactionIDVal = xml.createTextNode("4343252355");
			transactionID.appendChild(transactionIDVal);
			info.appendChild(transactionID);

			Element timestamp = xml.createElement("timestamp");
			Text timestampVal = xml.createTextNode("10-11-2008 15:10:00");
			timestamp.appendChild(timestampVal);
			info.appendChild(timestamp);
			
			Element processor = xml.createElement("processor");
			Text processorVal = xml.createTextNode("PtzProcessor");
			processor.appendChild(processorVal);
			info.appendChild(processor);
			
			Element cameraID = xml.createElement("camera-id");
			Text cameraIDVal = xml.createTextNode("1234");
			cameraID.appendChild(cameraIDVal);
			data.appendChild(cameraID);
			
			Element userID = xml.createElement("user-id");
			Text userIDVal = xml.createTextNode("1234");
			userID.appendChild(userIDVal);
			data.appendChild(userID);
			
			// data is appended before info, so the root lists its children in that order.
			command.appendChild(data);
			command.appendChild(info);
			xml.appendChild(command);
		} catch (Exception e) {
			
		}
		// Exceptions while building are swallowed, so the result is null or a partly built
		// document.
		return xml;
	}
		
	public static void main(String[] args) {
		try {
			// A failure to set the home from the SPARTAN_HOME name is printed, not rethrown.
			ApplicationUtils.setApplicationHome("SPARTAN_HOME");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
