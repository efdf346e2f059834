/*
 * Reads the Version annotation on its own package once, at class load, and serves its fields as
 * formatted strings or numbers, giving empty strings or zero when no annotation is present.
 */
package com.ixdavex.commons.aider.version;

public class VersionManager {
	private static Package   packageClass = Version.class.getPackage();
	/**
	 * Null if the package lacks the annotation at runtime, which every getter checks.
	 */
	private static Version   version = packageClass.getAnnotation(Version.class);

	public static String getVersionString() {
		if (version == null) {
			return "";
		}
		else {
			return version.name() + " v" + version.major() + "." 
				+ version.minor() + "." + version.micro() + "." 
				+ version.micromini();
		}
	}
		
	public static String getVersion() {
		if (version == null) {
			return "";
		}
		else {
			return "v" + version.major() + "." 
				+ version.minor() + "." + version.micro() + "." 
				+ version.micromini();
		}
	}

	public static String getVersionDate() {
		return (version != null) ? version.date() : "";
	}
	
	
	public static int getMajorVersion() {
		return (version != null) ? version.major() : 0;
	}
	
	public static int getMinorVersion() {
		return (version != null) ? version.minor() : 0;
	}
	
	public static int getMicroVersion() {
		return (version != null) ? version.micro() : 0;
	}
	
	public static int getMicroMiniVersion() {
		return (version != null) ? version.micromini() : 0;
	}	
}
