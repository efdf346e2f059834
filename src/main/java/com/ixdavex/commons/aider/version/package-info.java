/**
 * Stamps this package with the version values VersionManager reads at runtime.
 */
@Version(major = 2, minor = 0, micro = 0, micromini = 10, date = "Tue Oct 27 2009")
package com.ixdavex.commons.aider.version;
