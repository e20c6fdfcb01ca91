// Stand-in for IRIS's JDBC driver class, which SoltaVik only loads; IRISDataSource does the work.
package com.intersystems.jdbc;

public class IRISDriver {
}
