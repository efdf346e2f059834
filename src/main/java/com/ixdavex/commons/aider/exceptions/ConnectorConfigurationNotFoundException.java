/*
 * Checked exception with no message or cause, thrown by ConnectionManager when the
 * connector-config property is unset.
 */
package com.ixdavex.commons.aider.exceptions;

public class ConnectorConfigurationNotFoundException extends Exception {

   public ConnectorConfigurationNotFoundException() {
      super();
   }

   private static final long serialVersionUID = 1L;

}
