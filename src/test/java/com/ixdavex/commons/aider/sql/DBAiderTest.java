/*
 * Tests DBAider against an in-memory H2 database. Before each test, its connection settings are
 * written to a temporary settings file, and that file's path is set as the application-config
 * property. The tests check that reads number repeated column labels, that updates report affected
 * counts and generated keys, and that failing statements give null.
 */
package com.ixdavex.commons.aider.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ixdavex.commons.aider.ApplicationUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBAiderTest {
	@ClassRule public static TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void useDatabaseSettings() throws Exception {
		File settings = new File(folder.getRoot(), "db.settings");
		// The folder is a class rule, so the file is written once per class; DB_CLOSE_DELAY=-1
		// keeps the in-memory database alive between connections, so tables persist across tests
		// and each test uses its own table name.
		if (!settings.exists())
			Files.write(settings.toPath(), ("<configuration><database><driver>org.h2.Driver</driver>"
					+ "<url>jdbc:h2:mem:aider;DB_CLOSE_DELAY=-1</url><user>sa</user><password></password>"
					+ "</database></configuration>").getBytes());
		ApplicationUtils.setProperty("application-config", settings.getPath());
	}

	@Test
	public void readGivesRowsAndNumbersRepeatedLabels() {
		assertNotNull(DBAider.update("create table service(name varchar(20), code varchar(10))"));
		DBAider.update("insert into service values (?, ?)", "Cards", "CR");
		DBAider.update("insert into service values (?, ?)", "Loans", "LN");

		DataSet set = DBAider.read("select name, code, name from service where code = ?", "LN");
		assertEquals(1, set.size());
		DataRow row = set.get(0);
		// The second NAME label is expected as NAME_0, so both columns stay reachable by key in
		// select order.
		assertEquals(Arrays.asList("NAME", "CODE", "NAME_0"), Arrays.asList(row.keySet().toArray()));
		assertEquals("Loans", row.get("NAME_0"));
		assertEquals("LN", row.getAt(1));
		assertEquals(2, DBAider.read("select * from service").size());
	}

	@Test
	public void updateGivesCountAndGeneratedKey() {
		DBAider.update("create table customer(id int auto_increment primary key, name varchar(20))");
		UpdateResult first = DBAider.update("insert into customer(name) values (?)", "Ann");
		assertEquals(1, first.getStatus());
		assertEquals("1", first.getGeneratedKey());
		// Keys come back as strings, so the second insert gives "2".
		assertEquals("2", DBAider.update("insert into customer(name) values (?)", "Bob").getGeneratedKey());
		UpdateResult renamed = DBAider.update("update customer set name = ?", "Cy");
		// Status is the affected row count, so updating both rows gives 2.
		assertEquals(2, renamed.getStatus());
	}

	@Test
	public void failingStatementGivesNull() {
		assertNull(DBAider.read("select * from no_such_table"));
		assertNull(DBAider.update("insert into no_such_table values (?)", 1));
	}
}
