/*
 * Reads a probe process's readings through JSON, logs them with JDBCDriver into a new H2 database
 * in sensor-logging-db, and counts the stored rows.
 */
package com.pelmetra.manager.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmetra.manager.StandIns;
import com.pelmetra.manager.discovery.Device;
import com.pelmetra.manager.json.JSON;
import com.pelmetra.manager.json.devicedata.DeviceData;
import com.pelmetra.manager.logger.Tracer;
import com.pelmetra.manager.util.DMReader;
import com.pelmetra.manager.util.XMLProps;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

/** A probe's getData.htm, parsed by the program's JSON reader, logged through JDBCDriver into a new H2 database. */
public class SensorLoggingTest {

	@Test
	public void probeReadingsAreLoggedToTheEmbeddedDatabase() throws Exception {
		File db = new File("sensor-logging-db");
		// Removing an earlier database file makes the count start from a new database.
		new File(db, "DeviceDB.h2.db").delete();
		DMReader.newProps = new XMLProps();
		// Set before the JDBCDriver is created, so the driver opens the database in this folder.
		DMReader.newProps.setProperty("settings.database.path", db.getAbsolutePath());
		Tracer.startLog();
		Process probe = StandIns.probe("127.0.0.21", 18021, 0, null, null);
		try {
			// The device name asserted next comes from the probe's reply.
			DeviceData data = new JSON().createDevice("127.0.0.21", 18021, 24);
			assertEquals("PelmetraProbe21", data.getName());
			Device device = new Device();
			device.setName(data.getName());
			device.setIp("127.0.0.21");
			device.setMacAddress("00-20-4A-50-00-15");
			device.setType(24);
			device.setStatus(Device.UP);
			JDBCDriver driver = new JDBCDriver();
			driver.logSensorData(data, device);
			Connection c = driver.getConnection();
			ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM READING");
			rs.next();
			// Expects at least one row per sensor; there may be more.
			assertTrue("readings logged: " + rs.getInt(1), rs.getInt(1) >= data.getNumSensors());
			c.close();
		} finally {
			// Ends the probe process even when an assertion fails.
			probe.destroy();
		}
	}
}
