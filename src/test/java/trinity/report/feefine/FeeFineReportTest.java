/*
 * Runs FeeFineReport end to end, the way a user runs it in a terminal. One stub server is started
 * for the whole class as a separate JVM on a free port, and its port is shared by every test. Each
 * test then launches the report in its own JVM under script and types the answers as each prompt
 * shows. It checks either the CSV file the report writes into that test's temporary directory or
 * the console output. One test calls callApiGet directly instead.
 */
package trinity.report.feefine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the report as its user does, in a terminal, against the Okapi stand-in of stubs/.
 */
public class FeeFineReportTest {

	/**
	 * Child processes reuse the running JDK and the test class path, so the report, org.json and
	 * the stub's imports all resolve.
	 */
	static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
	static final String CLASSPATH = System.getProperty("java.class.path");
	/**
	 * Matched by index to runReport's answers: the nth answer waits until PROMPTS[n] appears
	 * anywhere in the output so far.
	 */
	static final String[] PROMPTS = { "username:", "password", "start date", "end date" };
	static Process stub;
	static int port;

	@TempDir
	Path dir;

	@BeforeAll
	static void startStub() throws Exception {
		port = freePort();
		stub = startStub(port, "stubs/okapi-data.json");
	}

	@AfterAll
	static void stopStub() {
		stub.destroy();
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static Process startStub(int port, String dataFile) throws Exception {
		// Runs the stub in single-file source mode from a path relative to the working directory.
		// The blocking readLine below makes this return only once the server has bound its port.
		Process process = new ProcessBuilder(JAVA, "-cp", CLASSPATH, "stubs/OkapiStub.java", "" + port, dataFile).redirectErrorStream(true).start();
		// The stand-in prints one line once it listens.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		return process;
	}

	/** Runs main under a pseudo-terminal, typing each answer once its prompt has appeared. */
	String runReport(int port, String... answers) throws Exception {
		// A single shell string for script -c. The class path is single-quoted so spaces or
		// wildcards in it survive the shell.
		String command = JAVA + " -Duser.language=en -Duser.country=US -Dokapi.tenant=diku -Dokapi.url=http://127.0.0.1:" + port
				+ " -cp '" + CLASSPATH + "' trinity.report.feefine.FeeFineReport";
		// script gives the report a pseudo-terminal; -e returns the report's exit code. Running in
		// dir makes the CSV land in this test's temporary directory.
		Process process = new ProcessBuilder("script", "-qec", command, "/dev/null").directory(dir.toFile()).redirectErrorStream(true).start();
		// A StringBuffer, because the reader thread appends while this thread polls it.
		StringBuffer output = new StringBuffer();
		Thread reader = new Thread(() -> {
			try {
				// Reads byte by byte, casting each byte to a char, so prompts match as ASCII; the
				// loop ends when the stream closes.
				for (int c; (c = process.getInputStream().read()) != -1;) {
					output.append((char) c);
				}
			} catch (Exception e) {
			}
		});
		reader.start();
		OutputStream input = process.getOutputStream();
		for (int n = 0; n < answers.length; n++) {
			// Waits up to 30 s per prompt and then types anyway; a hung report is caught by the
			// waitFor assertion. With two answers, as in emptyPasswordQuits, only the first two
			// prompts are awaited.
			for (long end = System.currentTimeMillis() + 30000; !output.toString().contains(PROMPTS[n]) && System.currentTimeMillis() < end;) {
				Thread.sleep(20);
			}
			input.write((answers[n] + "\n").getBytes());
			input.flush();
		}
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), output.toString());
		// Lets the reader drain the last output before it is returned.
		reader.join(5000);
		return output.toString();
	}

	List<String> csvRows() throws Exception {
		// Exactly one CSV named with 14 digits must exist in the fresh directory.
		File[] files = dir.toFile().listFiles((folder, name) -> name.matches("fees-fines-totals\\d{14}\\.csv"));
		assertEquals(1, files.length);
		String csv = Files.readString(files[0].toPath());
		// Every line ends in CRLF and no bare LF appears. Because split drops the trailing empty
		// string, no blank row is returned.
		assertTrue(csv.endsWith("\r\n") && !csv.replace("\r\n", "").contains("\n"), csv);
		return List.of(csv.split("\r\n"));
	}

	@Test
	void reportOnShippedData() throws Exception {
		runReport(port, "diku_admin", "admin", "20210401", "20210430");
		// No row for the closed account, the one out of range, or the patron whose total is zero; a total
		// of 1000 or more keeps to one column, and the end date counts until its last moment.
		assertEquals(Set.of("ada@example.org,Lovelace,Ada,staff,$1015.50", "grace@example.org,Hopper,Grace,faculty,$4.25"),
				Set.copyOf(csvRows()));
	}

	@Test
	void pagingCountsEveryAccount() throws Exception {
		JSONObject data = new JSONObject(Files.readString(Path.of("stubs/okapi-data.json")));
		JSONArray accounts = new JSONArray();
		// Even n goes to u-ada and odd n to u-grace, so ada gets 51 × 1.25 = 63.75 and grace gets
		// 50 × 1.25 = 62.50. All 101 accounts are open and dated inside the range, so a report
		// that reads only one page gives smaller totals.
		for (int n = 0; n < 101; n++) {
			accounts.put(new JSONObject().put("id", "p" + n).put("userId", n % 2 == 0 ? "u-ada" : "u-grace").put("remaining", "1.25")
					.put("status", new JSONObject().put("name", "Open")).put("metadata", new JSONObject().put("createdDate", "2021-04-02")));
		}
		Path dataFile = dir.resolve("paging.json");
		// Only accounts is replaced, so the shipped tenant, logins and users still apply.
		Files.writeString(dataFile, data.put("accounts", accounts).toString());
		int pagingPort = freePort();
		// A separate stub on its own port, so the shared stub keeps the shipped data.
		Process pagingStub = startStub(pagingPort, dataFile.toString());
		try {
			runReport(pagingPort, "diku_admin", "admin", "20210401", "20210430");
		} finally {
			pagingStub.destroy();
		}
		assertEquals(Set.of("ada@example.org,Lovelace,Ada,staff,$63.75", "grace@example.org,Hopper,Grace,faculty,$62.50"),
				Set.copyOf(csvRows()));
	}

	@Test
	void emptyPasswordQuits() throws Exception {
		assertTrue(runReport(port, "diku_admin", "").contains("no password entered...quitting..."));
		// Quitting must leave no file at all.
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	void wrongPasswordShowsReason() throws Exception {
		String output = runReport(port, "diku_admin", "wrong", "20210401", "20210430");
		assertTrue(output.contains("**UNABLE TO AUTHENTICATE: Password does not match"), output);
		assertFalse(output.contains("fee fine report started"), output);
	}

	@Test
	void unknownTokenThrowsWithServerMessage() {
		// The stub checks the token after the tenant, so an unknown token gets 401 with the body
		// "Invalid token", which must become the exception message.
		Exception error = assertThrows(Exception.class,
				() -> FeeFineReport.callApiGet("http://127.0.0.1:" + port + "/groups?limit=10", "never-issued", "diku"));
		assertEquals("Invalid token", error.getMessage());
	}
}
