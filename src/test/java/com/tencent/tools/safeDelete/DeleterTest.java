/*
 * Tests the Deleter command-line tool against one local HDFS cluster that every test in the JVM
 * shares. Some tests call Deleter.main directly and read its static counters currDeleted and
 * totalDeleted. Others run Deleter in a child JVM to check its exit code and output. Because the
 * counters are static and the filesystem is shared, each test starts from reset counters and uses
 * its own paths.
 */
package com.tencent.tools.safeDelete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tencent.tools.safeDelete.connector.HdfsConnector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import localhdfs.LocalHdfs;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeleterTest {

	private static FileSystem fs;

	@BeforeClass
	public static void startHdfs() throws Exception {
		// LocalHdfs.start writes the etc/hadoop site files under HADOOP_HOME before the connector
		// is created, so these two lines must stay in this order.
		LocalHdfs.start(new File(System.getenv("HADOOP_HOME")));
		fs = HdfsConnector.create().getFs();
	}

	@Before
	public void resetCounters() {
		// Deleter keeps its counts in static fields, so counts from an earlier test would
		// otherwise leak into the next test's assertions.
		Deleter.currDeleted = 0;
		Deleter.totalDeleted = 0;
	}

	@Test
	public void deletesADirectoryAndCountsItsFiles() throws Exception {
		// Three files, two of them in nested subdirectories, so the expected total of 3 counts
		// files only and not the directories /tree, b and b/d.
		for (String name : new String[] { "a", "b/c", "b/d/e" }) {
			fs.create(new Path("/tree/" + name)).close();
		}
		Deleter.main(new String[] { "/tree" });
		assertFalse(fs.exists(new Path("/tree")));
		assertEquals(3, Deleter.totalDeleted);
	}

	@Test
	public void deletesASingleFile() throws Exception {
		fs.create(new Path("/one.txt")).close();
		Deleter.main(new String[] { "/one.txt" });
		assertFalse(fs.exists(new Path("/one.txt")));
		assertEquals(1, Deleter.totalDeleted);
	}

	@Test
	public void missingPathDeletesNothing() throws Exception {
		Deleter.main(new String[] { "/no/such/path" });
		assertEquals(0, Deleter.totalDeleted);
	}

	@Test
	public void refusesMissingOrIllegalPath() {
		assertEquals("path to delete is required,please check your input",
				assertThrows(Exception.class, () -> Deleter.main(new String[0])).getMessage());
		// One relative path and one path containing a space; each must be rejected with that path
		// echoed in the message.
		for (String path : new String[] { "tmp/x", "/a b" }) {
			assertEquals("illegal base path " + path + ",please check your input",
					assertThrows(Exception.class, () -> Deleter.main(new String[] { path })).getMessage());
		}
	}

	@Test
	public void failedDeleteStillEndsTheProcess() throws Exception {
		fs.create(new Path("/locked/f")).close();
		File log = new File("target/failed-delete.log");
		// Runs Deleter in its own JVM so its exit status and full output can be checked without
		// ending the test JVM.
		ProcessBuilder deleter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.tencent.tools.safeDelete.Deleter", "/locked/f")
				.redirectErrorStream(true).redirectOutput(log);
		// Another user may not write to /locked, so delete() throws a permission error.
		deleter.environment().put("HADOOP_USER_NAME", "other");
		Process process = deleter.start();
		// The wait is bounded, and destroyForcibly then kills a hung child; exitValue is read only
		// after ended is asserted, since it throws while the process still runs.
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		assertTrue("Deleter did not end", ended);
		String output = new String(Files.readAllBytes(log.toPath()));
		assertEquals(output, 1, process.exitValue());
		// The permission error must be reported, the completion banner still printed, and the file
		// left in place.
		assertTrue(output, output.contains("Permission denied") && output.contains("=====delete completed====="));
		assertTrue(fs.exists(new Path("/locked/f")));
	}

	@Test
	public void waitIfNeededResetsOnlyAFullBatch() throws Exception {
		Deleter deleter = new Deleter();
		// One short of a full batch, so waitIfNeeded must leave the counter unchanged.
		Deleter.currDeleted = Deleter.MAX_BATCH - 1;
		deleter.waitIfNeeded();
		assertEquals(Deleter.MAX_BATCH - 1, Deleter.currDeleted);
		// The idle local HDFS has far fewer pending deletion blocks than MAX_SAFETY_COUNT.
		Deleter.currDeleted = Deleter.MAX_BATCH;
		deleter.waitIfNeeded();
		assertEquals(0, Deleter.currDeleted);
	}

	@Test
	public void progressThreadPrintsSummaryWhenInterrupted() throws Exception {
		Deleter.totalDeleted = 7;
		Deleter deleter = new Deleter();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Captures standard output with autoflush so the summary is in the buffer once the thread
		// has been joined.
		System.setOut(new PrintStream(out, true));
		try {
			deleter.start();
			// Interrupting the started thread makes it print the summary using totalDeleted, which
			// is 7 here, and then end; join waits for that before System.out is restored.
			deleter.interrupt();
			deleter.join();
		} finally {
			System.setOut(console);
		}
		assertTrue(out.toString(), out.toString().contains("=====delete completed=====\ndeleted :7\n"));
	}
}
