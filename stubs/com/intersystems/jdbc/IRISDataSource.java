// Stand-in for IRIS's JDBC data source, which works only against a live IRIS server: like the
// Caché stand-in, it opens the same host, port and namespace on an H2 TCP server.
package com.intersystems.jdbc;

import com.intersys.jdbc.CacheDataSource;

public class IRISDataSource extends CacheDataSource {
}
