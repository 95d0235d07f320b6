package localhdfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * Local stand-in for the HDFS cluster: starts Hadoop's own MiniDFSCluster (one NameNode, one
 * DataNode) and writes etc/hadoop/core-site.xml and hdfs-site.xml into the given folder, which
 * then serves as HADOOP_HOME. Usage: LocalHdfs <folder>; runs until stopped.
 */
public class LocalHdfs {

	private static MiniDFSCluster cluster;

	public static void main(String[] args) throws Exception {
		File home = new File(args[0]).getAbsoluteFile();
		start(home);
		System.out.println("local HDFS at hdfs://localhost:" + cluster.getNameNodePort()
				+ ", HADOOP_HOME=" + home);
		while (true) {
			Thread.sleep(1000);
		}
	}

	/**
	 * Starts the cluster once per JVM, so the tests can all share it.
	 */
	public synchronized static MiniDFSCluster start(File home) throws Exception {
		if (null == cluster) {
			cluster = new MiniDFSCluster.Builder(new Configuration(), new File(home, "data"))
					.numDataNodes(1).build();
			cluster.waitActive();
			File etc = new File(home, "etc/hadoop");
			etc.mkdirs();
			Configuration core = new Configuration(false);
			core.set("fs.defaultFS", "hdfs://localhost:" + cluster.getNameNodePort());
			write(core, new File(etc, "core-site.xml"));
			Configuration hdfsSite = new Configuration(false);
			hdfsSite.set("dfs.replication", "1");
			write(hdfsSite, new File(etc, "hdfs-site.xml"));
		}
		return cluster;
	}

	private static void write(Configuration conf, File file) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			conf.writeXml(out);
		}
	}
}
