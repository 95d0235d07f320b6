/*
 * Runs the load generator class Test in a child JVM with argument 2, lets it write for about a
 * second after /testdata appears, then stops it and checks what it left. Every file path must have
 * two levels of one- or two-digit directories, then a five-character name drawn from Test.SOURCE.
 * Each non-empty file must hold exactly SOURCE, and at least one file must be non-empty.
 */
package com.tencent.tools.safeDelete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.tools.safeDelete.connector.HdfsConnector;

import java.io.File;

import localhdfs.LocalHdfs;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.junit.Test;

public class LoadGeneratorTest {

	@Test
	public void writesFilesHoldingSourceUnderTestdata() throws Exception {
		LocalHdfs.start(new File(System.getenv("HADOOP_HOME")));
		FileSystem fs = HdfsConnector.create().getFs();
		Process generator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.tencent.tools.safeDelete.Test", "2")
				.redirectErrorStream(true).redirectOutput(new File("target/load-generator.log")).start();
		try {
			// Polls up to 300 times at 100 ms intervals, about 30 seconds in all, for the
			// generator's first output.
			for (int i = 0; i < 300 && !fs.exists(new Path("/testdata")); i++) {
				Thread.sleep(100);
			}
			Thread.sleep(1000);
		} finally {
			generator.destroy();
			generator.waitFor();
		}
		String source = com.tencent.tools.safeDelete.Test.SOURCE;
		int written = 0;
		RemoteIterator<LocatedFileStatus> files = fs.listFiles(new Path("/testdata"), true);
		while (files.hasNext()) {
			FileStatus file = files.next();
			String path = file.getPath().toUri().getPath();
			// SOURCE is placed inside a regex character class, so each name character only has to
			// be one of its characters.
			assertTrue(path, path.matches("/testdata/\\d{1,2}/\\d{1,2}/[" + source + "]{5}"));
			// Empty files are allowed and skipped; only files with content must equal SOURCE.
			if (file.getLen() > 0) {
				byte[] content = new byte[(int) file.getLen()];
				try (FSDataInputStream in = fs.open(file.getPath())) {
					in.readFully(content);
				}
				assertEquals(source, new String(content));
				written++;
			}
		}
		assertTrue(written > 0);
	}
}
