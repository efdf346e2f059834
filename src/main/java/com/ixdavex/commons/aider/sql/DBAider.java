package com.ixdavex.commons.aider.sql;

import com.ixdavex.commons.aider.SettingsLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * <p>Runs SQL on the database named in the application settings under configuration.database:
 * driver, url, user and password. The values are bound to the statement's parameters in order.</p>
 */
public class DBAider {
	private static Logger logger = Logger.getLogger(DBAider.class);
	
	private static Connection getConnection() throws Exception {
		String driver = SettingsLoader.getProperty("configuration.database.driver");
		// The driver is loaded only when the settings name one; JDBC 4 drivers register themselves.
		if (driver != null && driver.length() > 0)
			Class.forName(driver);
		return DriverManager.getConnection(SettingsLoader.getProperty("configuration.database.url"),
				SettingsLoader.getProperty("configuration.database.user"),
				SettingsLoader.getProperty("configuration.database.password"));
	}
	
	private static void bind(PreparedStatement statement, Object... values) throws Exception {
		for (int index = 0; values != null && index < values.length; index++)
			statement.setObject(index + 1, values[index]);
	}
	
	/**
	 * Returns one DataRow a row, keyed by column label, or null when the query fails.
	 */
	public static DataSet read(String sql, Object... values) {
		logger.debug("read, executing query : " + sql);
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement(sql)) {
			bind(statement, values);
			DataSet set = new DataSet();
			try (ResultSet result = statement.executeQuery()) {
				ResultSetMetaData meta = result.getMetaData();
				while (result.next()) {
					DataRow row = new DataRow();
					for (int index = 1; index <= meta.getColumnCount(); index++)
						row.setValue(index - 1, meta.getColumnLabel(index), result.getString(index));
					set.add(row);
				}
			}
			logger.debug("read, rows read : " + set.size());
			return set;
		} catch (Exception e) {
			logger.error("read, ", e);
		}
		return null;
	}
	
	/**
	 * Returns the update count as the status and the first generated key, or null when the
	 * statement fails.
	 */
	public static UpdateResult update(String sql, Object... values) {
		logger.debug("update, executing statement : " + sql);
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			bind(statement, values);
			UpdateResult result = new UpdateResult();
			result.setStatus(statement.executeUpdate());
			try (ResultSet keys = statement.getGeneratedKeys()) {
				if (keys != null && keys.next())
					result.setGeneratedKey(keys.getString(1));
			}
			logger.debug("update, rows updated : " + result.getStatus());
			return result;
		} catch (Exception e) {
			logger.error("update, ", e);
		}
		return null;
	}
}
