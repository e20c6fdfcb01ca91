/*
 * Bridges a command line to an InterSystems IRIS or Cache database over JDBC and prints JSON to
 * standard output. The first argument picks the mode: "test_connect" opens and closes a connection
 * and reports status S, "connect" passes URL, user, password and statement text to process, and
 * "output_sql" echoes the fifth argument as JSON. process turns every row into a
 * column-name-to-string map and serialises the results with Gson. Too few arguments, unknown modes
 * and exceptions are appended to a log file.
 */
package soltavik;

import com.google.gson.Gson;
import com.intersys.jdbc.CacheDataSource;
import com.intersystems.jdbc.IRISDataSource;

import java.io.FileWriter;
import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SoltaVik {
	/**
	 * Set and closed by process; the test_connect branch in main uses its own local connection
	 * instead.
	 */
	Connection cacheconnect;
	public static void main(String[] args) {
		
		// Five arguments are required even by modes that read fewer; with fewer, an error JSON
		// with status E and a usage hint in content is printed instead.
		if (args.length < 5) {
			logger("warning: parameters not enoung");
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("status", "E");
				map.put("message", "An error occurrred.");
				map.put("content", "[0: type], [1: URL], [2: username], [3: password], [4: sql;sql;]");
				if (args.length > 0) System.out.println("args[0]: " + args[0]);
				if (args.length > 1) System.out.println("args[1]: " + args[1]);
				if (args.length > 2) System.out.println("args[2]: " + args[2]);
				
				Gson gson = new Gson();
				String json = gson.toJson(map);
				// Autoflush with explicit UTF-8 keeps non-ASCII JSON text intact whatever the
				// platform default encoding is.
				PrintStream out = new PrintStream(System.out, true, "UTF-8");
		        out.println(json);
			} catch(Exception e) {
				logger("error: " + e.getMessage());
			    e.printStackTrace();
			}
		} else {
			if(args[0].equals("test_connect")){
				try {
					Connection cacheconnect;
					// URLs containing ":IRIS:" go to the IRIS driver, all others to Cache
					if (args[1].indexOf(":IRIS:") > -1) {
						Class.forName( "com.intersystems.jdbc.IRISDriver" ).newInstance();
						IRISDataSource ds = new IRISDataSource();
						ds.setURL(args[1]);
						ds.setUser(args[2]);
						ds.setPassword(args[3]);
						cacheconnect = ds.getConnection();
					} else {
						CacheDataSource ds = new CacheDataSource();
						ds.setURL(args[1]);
						ds.setUser(args[2]);
						ds.setPassword(args[3]);
						cacheconnect = ds.getConnection();
					}
					
					// The success JSON is printed only if connecting and closing raise no
					// exception; a caught exception prints just a stack trace, with no JSON on
					// stdout.
					cacheconnect.close();
					if(!cacheconnect.isClosed()){
						throw new Error("An error occurrred.");
					}
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("status", "S");
					map.put("message", "Successful");
					
					Gson gson = new Gson();
					String json = gson.toJson(map);
					PrintStream out = new PrintStream(System.out, true, "UTF-8");
					out.println(json);
				} catch(Exception e) {
					e.printStackTrace();
				}
				
			} else if(args[0].equals("connect")){
				SoltaVik soltaVik = new SoltaVik();
				soltaVik.process(args[1], args[2], args[3], args[4]);
			} else if(args[0].equals("output_sql")){
				try {		
					Map<String, String> map = new HashMap<String, String>();
					map.put("sql", args[4]);
				
					Gson gson = new Gson();
					String json = gson.toJson(map);
					PrintStream out = new PrintStream(System.out, true, "UTF-8");
					out.println(json);
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				logger("error: " + "No type");
			}
		}
	}
	
	/**
	 * config is the JDBC URL and chooses the driver the same way as test_connect.
	 */
	private void process(String config, String username, String password, String sql) {
		try {
			if (config.indexOf(":IRIS:") > -1) {
				Class.forName( "com.intersystems.jdbc.IRISDriver" ).newInstance();
				IRISDataSource ds = new IRISDataSource();
				ds.setURL(config);
				ds.setUser(username);
				ds.setPassword(password);
				cacheconnect = ds.getConnection();
			} else {
				CacheDataSource ds = new CacheDataSource();
				ds.setURL(config);
				ds.setUser(username);
				ds.setPassword(password);
				cacheconnect = ds.getConnection();
			}
			
			// Several statements are separated by ":SPLIT:"; each yields its own row list
			String[] sqls = sql.split(":SPLIT:");
			
			ArrayList arrAllSet = new ArrayList();
			int sqlLength = sqls.length;
			
			for (int loop = 0; loop < sqlLength; loop++){
				String newSql = sqls[loop];
				
				CallableStatement pcall = null;
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				// A statement containing "CALL " (case-sensitive, with the space) goes through
				// prepareCall; any other goes through a scroll-sensitive read-only prepared
				// statement, and both must return a result set.
				if (newSql.indexOf("CALL ") > -1){
					pcall = cacheconnect.prepareCall(newSql);
					rs = pcall.executeQuery();
				} else {
					pstmt = cacheconnect.prepareStatement(newSql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
					rs = pstmt.executeQuery();
					rs.setFetchSize(3000);
				}
				ResultSetMetaData rsmd = rs.getMetaData();
				int colnum = rsmd.getColumnCount();
				ArrayList arr = new ArrayList();
				
				while(rs.next()) {
					// LinkedHashMap keeps keys in select-list order; SQL NULL becomes "", and a
					// repeated column name keeps only the later value.
					Map<String, String> map = new LinkedHashMap<String, String>();
					for (int i = 1; i <= colnum; ++i) {
						String value = rs.getString(i);
						if (value != null) {
							map.put(rsmd.getColumnName(i), value);
						} else {
							map.put(rsmd.getColumnName(i), "");
						}
					}
					arr.add(map);
				}
				
				rs.close();
				if(pcall != null)pcall.close();
				if(pstmt != null)pstmt.close();
				
				arrAllSet.add(arr);
			}
			
			Gson gson = new Gson();
			String json = "";

			// A single statement is output as a plain row list, several as a list of lists
			if (sqlLength == 1){
				json = gson.toJson(arrAllSet.get(0));
			} else {
				json = gson.toJson(arrAllSet);
			}

			PrintStream out = new PrintStream(System.out, true, "UTF-8");
			// print rather than println, so this output has no trailing newline.
			out.print(json);
		} catch (Exception e) {
			logger("error: " + e.getMessage());
		    e.printStackTrace();
		} finally {
			// Runs even when a statement fails, so the connection is released although no JSON is
			// printed.
			try{
				if(cacheconnect != null && !cacheconnect.isClosed()){
					cacheconnect.close();
				}
			} catch (Exception ee) {
				logger("error: " + ee.getMessage());
				ee.printStackTrace();
			}
		}
	}
	
	/**
	 * Reopens ./logger_jdbc.txt in append mode for each line; a write failure only prints a stack
	 * trace.
	 */
	private static void logger(String text) {
		try {
			FileWriter fw = new FileWriter("./logger_jdbc.txt", true);
			fw.write(text +'\n');
			fw.close();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
}
