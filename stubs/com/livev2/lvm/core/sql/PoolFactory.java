/*
 * Stand-in for com.livev2.lvm.core.sql.PoolFactory, the SQL connection-pool factory of an outside
 * product that no public registry serves. Only the member the project calls is here: stop(), which
 * DLoggerConfig.onEnd calls when the server stops. This stand-in holds no pools of its own; stop()
 * releases the JDBC drivers that this application's class loader registered, so nothing of the
 * SQL layer outlives the server.
 */
package com.livev2.lvm.core.sql;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;

public final class PoolFactory {
	private PoolFactory() {
	}

	/** Deregisters every JDBC driver loaded by this class loader. */
	public static void stop() throws SQLException {
		ClassLoader own = PoolFactory.class.getClassLoader();
		Enumeration<Driver> drivers = DriverManager.getDrivers();
		while (drivers.hasMoreElements()) {
			Driver d = drivers.nextElement();
			if (d.getClass().getClassLoader() == own) {
				DriverManager.deregisterDriver(d);
			}
		}
	}
}
