/*
 * Points the application config at a settings file and runs one joined query through DBAider,
 * printing a line when rows come back.
 */
package com.ixdavex.commons.aider.test;

import com.ixdavex.commons.aider.ApplicationUtils;
import com.ixdavex.commons.aider.sql.DBAider;
import com.ixdavex.commons.aider.sql.DataSet;

public class TransmitterTest {
	
	public static void test2() {
		ApplicationUtils.setProperty("application-config", "c:\\config.settings");
		DataSet set = DBAider.read("select s.name, s.code ,c.name \"A\",c.code \"C\",q.queue_id \"I\" from service_details s , customer_details c ,queue_details q where q.service_id = s.service_id and q.customer_id=c.customer_id");
		// A null or empty result prints nothing.
		if (set != null && !set.isEmpty()) {
			System.out.println("Hi there");
		}
	}
	
	public static void main(String[] args) {
		test2();
	}
}
