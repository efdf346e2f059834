package com.ixdavex.commons.aider.sql;

import java.sql.SQLException;

/**
 * <p>Class that encpsulates the status of a database transaction such as INSERT, UPDATE.. as well as 
 * the generated key for insertion of new data. The objects of this class is returned after the update is done.
 * Hence the package private signature for the modification methods. </p>
 * */
public class UpdateResult {
	
	/**
	 * Changed only through the package-private setter, so callers outside this package can read
	 * the status but not alter it.
	 */
	private int status;
	/**
	 * Null until setGeneratedKey is called; the getter returns whatever was last set.
	 */
	private String generatedKey;
	
	/**
	 * Returns the status of the operation.
	 * @return
	 */
	public int getStatus() {
		return this.status;
	}
	
	
	/**
	 * Sets the status of the operation perfromed.
	 * @param status
	 */
	void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Returns the generated key of an inserted row.
	 * @return
	 */
	public String getGeneratedKey() {
		return this.generatedKey;
	}
	
	/**
	 * Sets the generated key of an inserted row.
	 * @param generatedKey
	 */
	void setGeneratedKey(String generatedKey) throws SQLException{
		this.generatedKey=generatedKey;
	}
}
