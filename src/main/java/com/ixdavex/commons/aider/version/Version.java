package com.ixdavex.commons.aider.version;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This annotation type declaratively identifies the version and date
 * a particular Java package was released.  It is applied to the
 * package declaration.
 */
@Target({ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Version {
	String  name()		default "Aider Version";
	int     major()		default 0;
	int     minor()		default 0;
	int     micro()		default 0;
	int     micromini()	default 0;
	// Has no default, so the package annotation must always give a date; the other members fall
	// back to zero.
	String  date();
}
