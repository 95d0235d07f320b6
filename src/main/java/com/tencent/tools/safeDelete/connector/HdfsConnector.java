/*
 * Lazily builds one process-wide Hadoop FileSystem from core-site.xml and hdfs-site.xml under
 * HADOOP_HOME, or under a fixed default directory when that variable is unset. create() is
 * synchronized, so concurrent first callers share one instance. The getters return the shared
 * static FileSystem.
 */
package com.tencent.tools.safeDelete.connector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;

public class HdfsConnector {

	private static HdfsConnector hdfs;

	// hadoop conf
	private static Configuration conf;

	//hadoop config path
	private static String conf_path = "/usr/local/service/hadoop/";

	// hadoop filesystem
	private static FileSystem fs;

	private HdfsConnector() throws Exception {
		// HADOOP_HOME overrides the default directory when it is set.
		conf_path = null == System.getenv("HADOOP_HOME") ? conf_path : System
				.getenv("HADOOP_HOME");
		conf = new Configuration();
        conf.addResource(new Path(conf_path + "/etc/hadoop/core-site.xml"));
        conf.addResource(new Path(conf_path + "/etc/hadoop/hdfs-site.xml"));
		fs = FileSystem.get(conf);
	}

	public synchronized static HdfsConnector create() throws Exception {
		if (null == hdfs) {
			try {
				hdfs = new HdfsConnector();
			} catch (Exception e) {
				// hdfs stays null on failure, so a later create() call tries again.
				throw new Exception("init FileSystem failed for", e);
			}
		}
		return hdfs;
	}

	public FileSystem getFs() {
		return fs;
	}
	
	/**
	 * 执行DFS操作
	 */
	public DistributedFileSystem getDistributedFs() {
        // Throws ClassCastException if the configured default filesystem is not HDFS.
        return (DistributedFileSystem) fs;
    }
	
}
