/*
 * Keeps process-wide settings in static state: a name used to look up the application home in the
 * environment, and a string map of properties that other classes read by key, such as
 * AlertManager's "alert-config" file path. setApplicationHome must run before getApplicationHome.
 * getApplicationHome reads the environment variable named by the stored value and ends the process
 * with status 1 when the variable is absent or the lookup throws.
 */
package com.ixdavex.commons.aider;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ApplicationUtils{
	private static Logger logger = Logger.getLogger(ApplicationUtils.class);
	/**
	 * Name passed to System.getenv. setApplicationHome replaces it and ignores null.
	 */
	private static String APP_HOME_VARIABLE = "";
	/**
	 * Shared by all callers. A later setProperty for the same key overwrites the earlier value,
	 * and getProperty returns null for a key never set.
	 */
	private static HashMap<String, String> properties = new HashMap<String, String>();
	
//	----------------------Environment Properties----------------------//
		
	/**
	 * Get environment variable specified by APP_HOME_VARIABLE.
	 */
	public static String getApplicationHome(){
		try{
			logger.debug("getApplicationHome, inside getApplicationHome function");
			// The stored value is used as the name of the variable, not as the directory itself.
			String home = System.getenv(APP_HOME_VARIABLE);			
				if (home != null){
					logger.info("Application home [ "+home+" ]");
					logger.debug("getApplicationHome, returning appilcation home : "+home);					
					return home; 
				}else{
					logger.info("Application home not found . . . System shutting down");
					logger.debug("getApplicationHome, could not retreive appilcation home. . .system shutting down");
					System.exit(1);
				}
			}catch(Exception e){
				logger.info("Application home not found . . . System shutting down");
				logger.error("getApplicationHome, could not retreive appilcation home", e);
				System.exit(1);
			}
			return null;	
		}
	
	/**
	 * Set environment variable specified by APP_HOME_VARIABLE.
	 */
	public static void setApplicationHome(String homeDir){
		try{			
			if (homeDir != null){
				logger.debug("setApplicationHome, setting appilcation home : "+homeDir);
				APP_HOME_VARIABLE = homeDir;
			}else logger.error("setApplicationHome, could not set appilcation home : "+homeDir);
		}catch(Exception e){
			logger.info("Application home could not be set . . . System shutting down");
			logger.error("setApplicationHome, could not set appilcation home", e);
			System.exit(1);
		}
	}
	
//	----------------------Local Properties----------------------//
	
	/*
	 * Generalized property to handle all properties.
	 */
	public static String getProperty(String key){
		logger.debug("getProperty, Application Key : "+key+", Value : "+properties.get(key));
		return properties.get(key);
	}
	
	public static void setProperty(String key, String value){
		logger.debug("setProperty, Application Key : "+key+", Value : "+value);
		properties.put(key, value);
	}

}
