/*
 * Builds the alert handler map from an XML file. loadXml parses the file with external entities
 * turned off and hands the "alert-config" elements to loadAlerts. loadAlerts walks only the
 * children of the first such element and reads the text of each child's "type" and "name"
 * elements. It loads the class named by type and, if that class extends Alert, calls its first
 * public constructor with the name. Handlers are keyed by class name, and any exception during
 * loading discards the whole map and yields null.
 */
package com.ixdavex.commons.aider.alert;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlertClassLoader{
	private static Logger logger = Logger.getLogger(AlertClassLoader.class);
	
	AlertClassLoader(){
		logger.debug("AlertClassLoader, inside AlertClassLoader constructor");

	}
	
	@SuppressWarnings("rawtypes")
	private static boolean isSubClass(Class subClass, Class superClass){
		try{
			if (subClass == null || superClass == null) return false;
			// True when subClass is superClass itself or any class that extends or implements it.
			return superClass.isAssignableFrom(subClass);
		}catch(Exception e){
			logger.error("isSubClass, ", e);
		}
		return false;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Map<String, Alert> loadAlerts(NodeList alertConfigNodes){
		try{
			logger.debug("loadAlerts, inside loadAlerts");
			
			Class localClass=null;
			Constructor[] constructor = null;
			Alert object = null;
			
			Map<String, Alert> alerts = new HashMap<String, Alert>();
			
			Node childNode = null;
			Node currentNode = null;
			int index = 0;
			int count = 0;
			String type = "";
			String id = "";
			
			for (index = 0; index < alertConfigNodes.item(0).getChildNodes().getLength(); index++){
				childNode = alertConfigNodes.item(0).getChildNodes().item(index);
				if (childNode != null){

					for (count = 0; count < childNode.getChildNodes().getLength(); count++){
						currentNode = null;
						if ((currentNode = childNode.getChildNodes().item(count)) != null){
							if (currentNode.getNodeName().compareTo("type") == 0)
								type = currentNode.getChildNodes().item(0).getNodeValue();
							if (currentNode.getNodeName().compareTo("name") == 0)
								id = currentNode.getChildNodes().item(0).getNodeValue();
						}
					}

					// After a successful entry both values are cleared, so a following node
					// without its own type and name is skipped here.
					if (id == null || type == null || id.length() == 0 || type.length() == 0 ){
						continue;
					}else{
						// A class name that cannot be found throws, and the catch below returns
						// null for the whole file.
						localClass = Class.forName(type);
						constructor = localClass.getConstructors();
						if(isSubClass(localClass, Alert.class)){
							if (constructor.length == 0){
								// The entry is skipped and the handlers loaded so far are kept.
								logger.error("loadAlerts, Constructor does not exist for "+type);
								id = "";
								type = "";
								continue;
							}

							// Assumes the first public constructor takes one String, as
							// MailAlert(String name) does. Any other signature throws and fails
							// the whole load.
							object = (Alert)constructor[0].newInstance(id);
							// Keyed by the fully qualified class name, so a second entry of the
							// same class replaces the first. AlertManager.getAlertName depends on
							// this key.
							alerts.put(type, object);
							
							if (object != null){
								logger.info("Successfully Loaded action [ "+localClass.getName()+" ]");
								id = "";
								type = "";
								object = null;
								localClass = null;
								constructor = null;							
							}
						}else logger.error("loadAlerts, invalid class type \""+type+"\"");
					}
				}else logger.error("loadAlerts, node in alert-config not found");
			}
			return alerts;
		}catch(Exception e){
			logger.error("loadAlerts, ", e);
		}
		return null;
	}
	
	public static Map<String, Alert> loadXml(String fileName){
		logger.debug("loadXml, inside loadXml");
		
		DocumentBuilderFactory builderFactory = null;
	    DocumentBuilder builder = null;
	    Document xmldocument = null;
		
	    NodeList alertConfigNodes = null;
	    Map<String, Alert> alerts = null;
		try{
	        builderFactory = DocumentBuilderFactory.newInstance();
	        // do not resolve external entities from the configuration file
	        builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        builderFactory.setExpandEntityReferences(false);
	        builder = builderFactory.newDocumentBuilder();
	        // A missing or malformed file throws here, the catch logs it, and null is returned.
	        xmldocument = builder.parse(new File(fileName));
	        
	        // With no "alert-config" element the list is empty, and loadAlerts returns null.
	        if ((alertConfigNodes = xmldocument.getElementsByTagName("alert-config")) != null)
	        	alerts = loadAlerts(alertConfigNodes);
		}catch(Exception e){
			logger.error("loadXml, ", e);
		}
		return alerts;
	}
}
