/*
 * Checked exception declaring only a serial version, so only its implicit no-argument constructor
 * exists.
 */
package com.ixdavex.commons.aider.exceptions;

public class NoProcessorCanHandleTaskException extends Exception {

   private static final long serialVersionUID = 1L;
}
