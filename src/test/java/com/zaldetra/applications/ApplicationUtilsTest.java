/*
 * Drives the ApplicationUtils command-line entry point through each command (HELP, GETAPPLIST,
 * GETPROPERTIES, GETDATA, TEST) and through malformed input, checking the printed text and the
 * exit code. Each test calls run, which starts a fresh JVM, returns its merged output as one
 * string and stores its exit code in status. Any check on status must therefore follow the run it
 * concerns. Connection and filter profiles come from ../stubs, resolved against target/, and
 * scratch files go into the per-test temporary folder.
 */
package com.zaldetra.applications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as its own process from the start folder target/, which the build lays out,
 * since main ends in System.exit and keeps its state in statics.
 */
public class ApplicationUtilsTest {

	/**
	 * The expected text for several different malformed command lines, compared after trim removes
	 * the trailing line break.
	 */
	private static final String ERROR_INPUT = "Invalid input parameter, please type 'Help' to more help";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * This holds the exit code of the latest run only, because each call overwrites it.
	 */
	private int status;

	private String run(String... args) throws Exception {
		// The child uses the java binary of the JVM running the tests. The classpath is made
		// absolute because the child's working directory is target/, not the project root.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-opens", "java.base/java.net=ALL-UNNAMED", "-cp", new File("target/classes").getAbsolutePath(), "com.zaldetra.applications.ApplicationUtils"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts error messages into the returned string. The working
		// directory target/ is what makes the ../stubs paths resolve.
		Process process = new ProcessBuilder(command).directory(new File("target")).redirectErrorStream(true).start();
		// The \A delimiter makes the whole stream one token; a process that prints nothing yields
		// no token, hence the "" fallback.
		Scanner scanner = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
		String output = scanner.hasNext() ? scanner.next() : "";
		// The output is drained before waitFor, so a child writing more than the pipe buffer
		// cannot block forever.
		status = process.waitFor();
		return output;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void helpPrintsParameters() throws Exception {
		String output = run("HELP");
		// The output is passed as the assertion message so a failure shows what was actually
		// printed.
		assertTrue(output, output.startsWith("Parameters:") && output.contains("TEST -t -c [-o]"));
	}

	@Test
	public void getAppListPrintsTheDbApplication() throws Exception {
		String output = run("GETAPPLIST");
		assertTrue(output, output.contains("<Application DISPLAY_NAME=\"Database\" TYPE=\"DB\"/>"));
		assertEquals(0, status);
	}

	@Test
	public void getAppListSavesToFile() throws Exception {
		File out = new File(temp.getRoot(), "apps.xml");
		String output = run("GETAPPLIST", "-o", out.getPath());
		assertEquals("Successfully saved to file: " + out.getPath(), output.trim());
		assertTrue(read(out).contains("TYPE=\"DB\""));
	}

	@Test
	public void getPropertiesPrintsTheDescriptor() throws Exception {
		String output = run("GETPROPERTIES", "-t", "DB");
		assertTrue(output, output.contains("CLASS_NAME=\"DBExtractor\""));
	}

	@Test
	public void getDataPrintsTheRowsThatMatchTheFilter() throws Exception {
		// Which rows the filter keeps depends on ../stubs/filter.properties; this expects Carol in
		// and Bob out.
		String output = run("GETDATA", "-t", "DB", "-c", "../stubs/sample.properties", "-f", "../stubs/filter.properties");
		assertTrue(output, output.contains("NAME=\"Carol\"") && !output.contains("NAME=\"Bob\""));
		assertEquals(0, status);
	}

	@Test
	public void getDataWithoutFilterPrintsAllRows() throws Exception {
		String output = run("GETDATA", "-t", "DB", "-c", "../stubs/sample.properties");
		assertTrue(output, output.contains("NAME=\"Alice\"") && output.contains("NAME=\"Bob\""));
	}

	@Test
	public void getDataOfUnknownTypeEndsWithStatusOne() throws Exception {
		// Only the exit code is checked, not the message printed for the unknown type.
		run("GETDATA", "-t", "NOSUCH", "-c", "../stubs/sample.properties");
		assertEquals(1, status);
	}

	@Test
	public void testReportsWhetherTheDatabaseOpens() throws Exception {
		assertEquals("true", run("TEST", "-t", "DB", "-c", "../stubs/sample.properties").trim());
		File unreachable = temp.newFile("unreachable.properties");
		// H2's IFEXISTS=TRUE refuses to create a missing database, so opening the nonexistent file
		// fails and TEST must print false.
		Files.write(unreachable.toPath(), ("driver=org.h2.Driver\nuser=sa\nurl=jdbc:h2:"
				+ new File(temp.getRoot(), "nosuch").getPath() + ";IFEXISTS=TRUE\n").getBytes("UTF-8"));
		assertEquals("false", run("TEST", "-t", "DB", "-c", unreachable.getPath()).trim());
	}

	@Test
	public void wrongInputIsRefused() throws Exception {
		// Each call is a separate process, so these refusals cannot affect one another;
		// GETPROPERTIES without -t has its own message.
		assertEquals("Missed Application Type", run("GETPROPERTIES").trim());
		assertEquals(ERROR_INPUT, run().trim());
		assertEquals(ERROR_INPUT, run("GETDATA", "-t").trim());
		assertEquals(ERROR_INPUT, run("NOSUCH").trim());
		assertEquals("GETAPPLIST wrong input parameters, please type 'Help' to more help", run("GETAPPLIST", "-x").trim());
	}
}
