// Stand-in for Caché's JDBC data source, which no registry serves: it opens the same host, port
// and namespace on an H2 TCP server, with the user and password it was given.
package com.intersys.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class CacheDataSource {
	private String url;
	private String user;
	private String password;
	
	public void setURL(String url) {
		this.url = url;
	}
	
	public void setUser(String user) {
		this.user = user;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public Connection getConnection() throws SQLException {
		// jdbc:<Cache|IRIS>://host:port/NAMESPACE becomes jdbc:h2:tcp://host:port/NAMESPACE
		return DriverManager.getConnection("jdbc:h2:tcp:" + url.substring(url.indexOf("://") + 1), user, password);
	}
}
