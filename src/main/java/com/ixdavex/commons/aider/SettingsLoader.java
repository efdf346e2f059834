package com.ixdavex.commons.aider;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads the application settings from the XML file named by the "application-config" property.
 * A key is the dotted path of element names from the root, so "configuration.mail.smtp-host" is
 * the text of the smtp-host element under mail under the configuration root.
 */
public class SettingsLoader{
	private static Logger logger = Logger.getLogger(SettingsLoader.class);
	private static String loadedFile = null;
	private static Document settings = null;
	
	/**
	 * The file is parsed again when the property names another file than the one loaded.
	 */
	private static synchronized Document getSettings(){
		String fileName = ApplicationUtils.getProperty("application-config");
		if (fileName == null){
			logger.error("getSettings, application-config property not set");
			return null;
		}
		if (!fileName.equals(loadedFile)){
			try{
				logger.debug("getSettings, loading settings file : "+fileName);
				DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
				// do not resolve external entities from the settings file
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setExpandEntityReferences(false);
				DocumentBuilder builder = builderFactory.newDocumentBuilder();
				settings = builder.parse(new File(fileName));
				loadedFile = fileName;
			}catch(Exception e){
				logger.error("getSettings, ", e);
				settings = null;
				loadedFile = null;
			}
		}
		return settings;
	}
	
	/**
	 * Returns the text of the element at the dotted path, or null when the file or the element is
	 * missing.
	 */
	public static String getProperty(String key){
		logger.debug("getProperty, Settings Key : "+key);
		Document document = getSettings();
		if (document == null || key == null) return null;
		String[] path = key.split("\\.");
		Node node = document.getDocumentElement();
		if (!node.getNodeName().equals(path[0])) node = null;
		for (int index = 1; index < path.length && node != null; index++){
			Node child = node.getFirstChild();
			while (child != null && !(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(path[index])))
				child = child.getNextSibling();
			node = child;
		}
		if (node == null){
			logger.error("getProperty, setting not found : "+key);
			return null;
		}
		return node.getTextContent();
	}
}
