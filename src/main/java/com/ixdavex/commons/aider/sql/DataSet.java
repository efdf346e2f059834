package com.ixdavex.commons.aider.sql;

import java.util.ArrayList;

/**
 * <p>The rows returned by a query, one <code>DataRow</code> a row, in the order they were read.</p>
 */
public class DataSet extends ArrayList<DataRow> {
	private static final long serialVersionUID = 1L;
}
