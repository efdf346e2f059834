/*
 * Checked exception that carries no message or cause, only its type.
 */
package com.ixdavex.commons.aider.exceptions;

public class AlertConfigurationNotFoundException extends Exception {
   
   public AlertConfigurationNotFoundException() {
      super();
   }

   private static final long serialVersionUID = 1L;
   
}
