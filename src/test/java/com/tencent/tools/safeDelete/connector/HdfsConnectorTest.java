/*
 * Checks that HdfsConnector reaches the cluster described by the configuration under HADOOP_HOME.
 * Also checks that a failed filesystem start ends Deleter with an Exception reading init
 * FileSystem failed for.
 */
package com.tencent.tools.safeDelete.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import localhdfs.LocalHdfs;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HdfsConnectorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void connectsThroughHadoopHome() throws Exception {
		MiniDFSCluster cluster = LocalHdfs.start(new File(System.getenv("HADOOP_HOME")));
		// The connector's filesystem URI must carry the NameNode port that LocalHdfs wrote into
		// core-site.xml.
		assertEquals(cluster.getNameNodePort(), HdfsConnector.create().getDistributedFs().getUri().getPort());
	}

	@Test
	public void failedStartIsWrapped() throws Exception {
		// In its own process, as HADOOP_HOME is read once: a default filesystem no FileSystem serves.
		File etc = tmp.newFolder("etc", "hadoop");
		// Sets fs.defaultFS to a scheme that no FileSystem serves, so setting up the filesystem
		// fails.
		Files.write(new File(etc, "core-site.xml").toPath(), ("<configuration><property><name>fs.defaultFS"
				+ "</name><value>nosuch:///</value></property></configuration>").getBytes());
		File log = tmp.newFile("deleter.log");
		ProcessBuilder deleter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.tencent.tools.safeDelete.Deleter", "/x")
				.redirectErrorStream(true).redirectOutput(log);
		deleter.environment().put("HADOOP_HOME", tmp.getRoot().getPath());
		// Exit status 1, together with the wrapped message in the captured output, shows that the
		// failure was wrapped and that the process ended.
		assertEquals(1, deleter.start().waitFor());
		String output = new String(Files.readAllBytes(log.toPath()));
		assertTrue(output, output.contains("java.lang.Exception: init FileSystem failed for"));
	}
}
