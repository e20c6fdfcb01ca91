/*
 * Tests drive SoltaVik.main with five arguments (mode, URL, user, password, SQL), capture what it
 * prints on stdout, and check both the printed JSON and the lines in logger_jdbc.txt. One H2 TCP
 * server is started for the whole class on a free port and holds a Person table that every test
 * shares. The log file is deleted before each test, so each test sees only its own log lines.
 */
package soltavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each mode through SoltaVik.main, with an H2 TCP server on loopback behind the driver
 * stand-ins.
 */
public class SoltaVikTest {
	/**
	 * This is a relative path, so it resolves against the working directory, where main is
	 * expected to write its log.
	 */
	static final Path LOG = Path.of("logger_jdbc.txt");
	static Server server;
	// "://localhost:port/USER", behind jdbc:Cache, jdbc:IRIS or jdbc:h2:tcp
	static String host;
	
	@BeforeAll
	static void startServer(@TempDir Path dir) throws Exception {
		// Port 0 lets H2 choose a free port, and -ifNotExists lets this first connection create
		// the USER database under the temporary directory.
		server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir", dir.toString()).start();
		host = "://localhost:" + server.getPort() + "/USER";
		try (Connection c = DriverManager.getConnection("jdbc:h2:tcp" + host, "_SYSTEM", "SYS")) {
			// Row 2 has a NULL Name, which connectPrintsRowsAsStrings expects to be printed as an
			// empty string.
			c.createStatement().execute("CREATE TABLE Person(ID INT, Name VARCHAR(20)); INSERT INTO Person VALUES (1, 'Ann'), (2, NULL)");
		}
	}
	
	@AfterAll
	static void stopServer() {
		server.stop();
	}
	
	@BeforeEach
	void clearLog() throws Exception {
		Files.deleteIfExists(LOG);
	}
	
	// Runs main and returns what it printed on stdout.
	static String run(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Stdout is restored in the finally block so that a throwing main does not leave later
		// output redirected.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			SoltaVik.main(args);
		} finally {
			System.setOut(old);
		}
		return bytes.toString("UTF-8").trim();
	}
	
	static List<String> log() throws Exception {
		// A missing file means nothing was logged.
		return Files.exists(LOG) ? Files.readAllLines(LOG) : List.of();
	}
	
	@Test
	void tooFewArgumentsPrintUsage() throws Exception {
		String out = run("connect", "jdbc:Cache" + host, "_SYSTEM", "SYS");
		assertTrue(out.contains("\"status\":\"E\""), out);
		assertEquals(List.of("warning: parameters not enoung"), log());
	}
	
	@Test
	void outputSqlEchoesSql() throws Exception {
		// The ß checks that non-ASCII text survives the UTF-8 capture unchanged.
		assertEquals("{\"sql\":\"SELECT * FROM Straße\"}", run("output_sql", "", "", "", "SELECT * FROM Straße"));
	}
	
	@Test
	void unknownModeIsLogged() throws Exception {
		assertEquals("", run("drop", "", "", "", ""));
		assertEquals(List.of("error: No type"), log());
	}
	
	@Test
	void testConnectTakesBothUrlKinds() throws Exception {
		String ok = "{\"message\":\"Successful\",\"status\":\"S\"}";
		assertEquals(ok, run("test_connect", "jdbc:Cache" + host, "_SYSTEM", "SYS", ""));
		assertEquals(ok, run("test_connect", "jdbc:IRIS" + host, "_SYSTEM", "SYS", ""));
		// A wrong password prints nothing at all.
		assertEquals("", run("test_connect", "jdbc:IRIS" + host, "_SYSTEM", "wrong", ""));
	}
	
	@Test
	void connectPrintsRowsAsStrings() throws Exception {
		String rows = "[{\"ID\":\"1\",\"NAME\":\"Ann\"},{\"ID\":\"2\",\"NAME\":\"\"}]";
		assertEquals(rows, run("connect", "jdbc:Cache" + host, "_SYSTEM", "SYS", "SELECT * FROM Person ORDER BY ID"));
		// ":SPLIT:" runs two statements and wraps their result arrays in an outer array; H2 labels
		// the CALL column 42.
		assertEquals("[" + rows + ",[{\"42\":\"42\"}]]", run("connect", "jdbc:IRIS" + host, "_SYSTEM", "SYS", "SELECT * FROM Person ORDER BY ID:SPLIT:CALL 6*7"));
	}
	
	@Test
	void connectErrorsAreLoggedOnce() throws Exception {
		assertEquals("", run("connect", "jdbc:Cache" + host, "_SYSTEM", "SYS", "SELECT * FROM Nobody"));
		assertTrue(log().get(0).startsWith("error: Table \"NOBODY\" not found"), log().toString());
		clearLog();
		int port;
		// Binding port 0 and then closing the socket yields a port with no listener, so the
		// connection is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertEquals("", run("connect", "jdbc:Cache://localhost:" + port + "/USER", "_SYSTEM", "SYS", "SELECT 1"));
		List<String> log = log();
		assertEquals(1, log.size(), log.toString());
		assertTrue(log.get(0).contains("Connection refused"), log.toString());
	}
}
