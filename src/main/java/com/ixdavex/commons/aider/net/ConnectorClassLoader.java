/*
 * Builds Connector instances from an XML file that lists class names. loadXml parses the file with
 * external entities off and hands the document to loadConnectors. For each connection element,
 * loadConnectors instantiates the named connector and policy classes, joins them and appends the
 * connector to one static list. loadXml returns that list, so each call adds to and returns the
 * same shared vector, and loading one file twice yields duplicate connectors.
 */
package com.ixdavex.commons.aider.net;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConnectorClassLoader
{
  private static Vector<Connector> connectorsList = new Vector<Connector>();
  private static Logger logger = Logger.getLogger(ConnectorClassLoader.class);
  
  private static boolean isSubClass(Class<?> subClass, Class<?> superClass)
  {
    logger.debug("isSubClass, inside isSubClass method");
    if(subClass == null || superClass == null)
    {
      return false;
    }
    // isAssignableFrom also accepts the class itself, so naming Connector or ConnectionPolicy
    // directly passes this check.
    return superClass.isAssignableFrom(subClass);
  }
  private static void loadConnectors (Document xml)
  {
    
    // One try wraps the whole loop. An exception for one entry, such as an unknown class name or a
    // non-numeric timeout, stops all later entries, while the connectors already added stay in the
    // list.
    try
    {      
      NodeList connectorList = xml.getElementsByTagName("connection");
      int connectorCount = connectorList.getLength();
      logger.debug("loadConnectors, inside loadConnectors method");
      for(int counter = 0; counter < connectorCount; counter++)
      {
        Node node = connectorList.item(counter);
        String connectorType = null;
        String policyType = null;
        int timeout = -1;
        
        // Only direct children are read. If connector or policy appears more than once, the last
        // one wins, and its text is used untrimmed as a class name.
        for(int index = 0; index < node.getChildNodes().getLength(); index++)
        {
          Node child = node.getChildNodes().item(index);
          if(child.getNodeName().equals("connector"))
          {
            connectorType = child.getTextContent();
            Node time = child.getAttributes().getNamedItem("timeout");
            if(time != null)
            {
              timeout = Integer.parseInt(time.getTextContent());
            }
          }
          else if(child.getNodeName().equals("policy"))
          {
            policyType = child.getTextContent();
          }
        }
        
        if(connectorType != null && policyType != null)
        {
          Class<?> connectorClass = Class.forName(connectorType);
          Class<?> policyClass = Class.forName(policyType);
          ConnectionPolicy policy = null;
          Connector connector = null;
          
          // An entry that names classes of the wrong type is skipped silently, without logging.
          if(!isSubClass(connectorClass, Connector.class) ||
             !isSubClass(policyClass, ConnectionPolicy.class))
          {
            continue;
          }
          
          Constructor<?> constructor = policyClass.getConstructor();
          policy = (ConnectionPolicy) constructor.newInstance();
          connector = (Connector) connectorClass.newInstance();
          connector.setPolicy(policy);
          // The attribute is in seconds: timeout="30" gives setTimeout(30000). A missing attribute
          // leaves -1, and zero or negative values mean setTimeout is not called.
          if(timeout > 0)
          {
            connector.setTimeout(timeout * 1000);
          }
          logger.info("Successfully Loaded connector [ "+
              connectorClass.getName()+" ]");
          connectorsList.add(connector);
        }        
      }
    }    
    catch (Exception e) 
    {
      logger.error("loadConnectors, ", e);    
    }
    
  }
  public static Vector<Connector> loadXml(String file)
  {
    DocumentBuilderFactory factory = null;
    DocumentBuilder builder = null;
    Document xmldocument = null;

    try 
    {
      logger.debug("loadXml, inside loadXml method");
      factory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities in the configuration file
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder = factory.newDocumentBuilder();
      xmldocument = builder.parse(new File(file));      

      if(xmldocument != null)
      {
        loadConnectors (xmldocument);
      }
    } 
    catch (Exception e)
    {
      logger.error("loadXml, ", e);
    }
    // Returned even when parsing fails, still holding whatever earlier calls loaded.
    return connectorsList;
  }
}
