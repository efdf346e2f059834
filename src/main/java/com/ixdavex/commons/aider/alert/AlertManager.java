/*
 * Lazily creates one shared AlertManager, which loads its handler map from the file named by the
 * "alert-config" property in ApplicationUtils. That property must therefore be set before the
 * first getAlertManager call. notifyAlert passes a message to the first handler whose name equals
 * the message type.
 */
package com.ixdavex.commons.aider.alert;

import com.ixdavex.commons.aider.ApplicationUtils;
import com.ixdavex.commons.aider.exceptions.AlertConfigurationNotFoundException;

import java.util.Map;

import org.apache.log4j.Logger;

public class AlertManager {

	/**
	 * Volatile so that the double-checked locking in getAlertManager publishes a fully built
	 * instance. If the constructor throws, instance stays null and the next call tries again.
	 */
	private static volatile AlertManager instance = null;
	private static Object lock = new Object();
	private static Map<String, Alert> alertHandlers = null;

	private static Logger logger = Logger.getLogger(AlertManager.class);

	private AlertManager() throws AlertConfigurationNotFoundException{
		try{
			logger.debug("AlertManager, inside the constructor");
			String config = ApplicationUtils.getProperty("alert-config");
			if (config == null) throw new AlertConfigurationNotFoundException();
			logger.info("Alert manager loading configuration [ "+ config +" ]");
			alertHandlers = AlertClassLoader.loadXml(config);
			// A file that cannot be read or parsed leaves no handlers: the same as no configuration.
			if (alertHandlers == null) throw new AlertConfigurationNotFoundException();

		}catch(Exception e){
			// Only a missing or unreadable configuration reaches the caller. Other failures are logged.
			if(e instanceof AlertConfigurationNotFoundException){
				logger.info("Alert manager configuration load failed . . .");
				throw (AlertConfigurationNotFoundException)e;
			}
			logger.error("AlertManager, ", e);
		}
	}

	public static AlertManager getAlertManager() throws AlertConfigurationNotFoundException{
		if (instance == null){
			synchronized(lock){
				if (instance == null){
					instance = new AlertManager();
				}
			}
		}
		return instance;
	}
	
	public void notifyAlert(AlertMessage msg){
		// HashMap order decides which handler wins when several share a name. A message with no
		// matching handler is dropped silently.
		for (Alert handler: alertHandlers.values()){
			if (handler.canHandle(msg)){
				logger.debug("notifyAlert, handler found for the alert "+msg);
				handler.alert(msg);
				break;
			}
		}
	}

	public String getAlertName(Class<? extends Alert> alert){
		// Looks up by fully qualified class name, matching how AlertClassLoader keys the map. For
		// an unconfigured class, get returns null and this line throws NullPointerException.
		return alertHandlers.get(alert.getName()).getName();
	}
}
