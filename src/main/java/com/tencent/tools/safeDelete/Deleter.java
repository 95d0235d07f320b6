/*
 * Deletes one HDFS path given on the command line while keeping the NameNode's backlog of blocks
 * pending deletion bounded. main validates the path, starts this thread as a progress printer,
 * then runs delete on the main thread. delete removes small subtrees in one call and walks larger
 * directories child by child. After each counted deletion, waitIfNeeded checks the batch counter
 * and holds until the backlog drops. The static counters are written by the deleting thread and
 * read by the printer.
 */
package com.tencent.tools.safeDelete;

import com.tencent.tools.safeDelete.connector.HdfsConnector;

import java.io.FileNotFoundException;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.ContentSummary;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * Runs beside delete() only to print progress every DELETE_WAIT_TIME; main interrupts it when
 * delete() returns or throws, which prints the summary and ends the thread.
 */
public class Deleter extends Thread {

	/**
	 * One hour in milliseconds (1000*60*60 = 3,600,000); waitIfNeeded exits the process if the
	 * backlog stays high this long.
	 */
	public static final long MAX_WAIT_TIME = 1000 * 60 * 60;

	/**
	 * 每次删除次数
	 */
	public static final long MAX_BATCH = 100000;
	
	/**
	 * A directory holding at most this many files, counted recursively, is removed with a single
	 * recursive delete call.
	 */
	public static final long MAX_FILE_PER_DIRECTOR = MAX_BATCH;
	/**
	 * 块删除的安全值
	 */
	public static final long MAX_SAFETY_COUNT = 300000;

	/**
	 * 两次检查块状态的时间间隔
	 */
	private static final long DELETE_WAIT_TIME = 5000;

	public static Deleter deleter;

	public static HdfsConnector hdfs;

	/**
	 * Files deleted since the last throttle check; waitIfNeeded resets it to 0 once the backlog is
	 * low enough.
	 */
	public static long currDeleted = 0;

	/**
	 * Running total read by run() for progress output; never reset.
	 */
	public static long totalDeleted = 0;

	public static long start = 0;
	
	/**
	 * Accepts only absolute paths built from word characters, slashes, dots and hyphens, e.g.
	 * "/tmp/a-b/c.d" matches but "tmp" or "/a b" does not.
	 */
	public static final String PATH_REGEX = "^\\/(\\w?\\/?\\.?\\-?)+$";

	public static String delete_path;

	public Deleter() throws Exception {
		hdfs = HdfsConnector.create();
	}

	/**
	 * 参数：要删除的目录
	 * 
	 * {@linkplain #MAX_BATCH}:每删除这个数量,会去查待删除的块,块的数量只有小于{@linkplain #MAX_SAFETY_COUNT}才会继续下一批操作
	 * 
	 * {@linkplain #DELETE_WAIT_TIME}:每次查待删除的块的间隔时间
	 * 
	 * {@linkplain #MAX_WAIT_TIME}:若持续查待删除的块的时间大于该值后会强制结束整个操作
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		verfyArgs(args);

		deleter = new Deleter();

		// Set before the printer starts so its elapsed time covers the whole run.
		start = System.currentTimeMillis();

		deleter.start();

		try {
			deleter.delete(new Path(delete_path));
		} finally {
			// Runs even when delete throws, so the printer prints its summary and ends instead of
			// looping forever and keeping the JVM alive.
			deleter.interrupt();
		}
	}

	@Override
	public void run() {
		while (true) {
			System.out.println("===== delete running =====");
			System.out.println("deleted:" + totalDeleted);
			try {
				Thread.sleep(DELETE_WAIT_TIME);
			} catch (InterruptedException e) {
				System.out.println("=====delete completed=====");
				System.out.println("deleted :" + totalDeleted);
				System.out.println("use time:"
						+ (System.currentTimeMillis() - start));
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void delete(Path p) throws Exception {
		// A path that is already gone is skipped silently, which also covers children removed by
		// someone else.
		if (!hdfs.getFs().exists(p)) {
			return;
		}
		if (hdfs.getFs().isFile(p)) {
			try {
				hdfs.getDistributedFs().delete(p, true);
				currDeleted++;
				totalDeleted++;
				waitIfNeeded();
			} catch (FileNotFoundException e) {
				System.out.println("target missing,delete continue");
			}
		}
		else {
			ContentSummary summary = hdfs.getDistributedFs().getContentSummary(p);
			// E.g. a directory of 80,000 files is deleted at once, adding 80,000 to both counters;
			// one of 250,000 files is listed and each child is handled recursively.
			if (summary.getFileCount() <= MAX_FILE_PER_DIRECTOR) {
				try {
					hdfs.getDistributedFs().delete(p, true);
					currDeleted = currDeleted + summary.getFileCount();
					totalDeleted = totalDeleted + summary.getFileCount();
					waitIfNeeded();
				} catch (FileNotFoundException e) {
					System.out.println("target missing,delete continue");
				}
			}
			else {
				FileStatus[] stats = hdfs.getFs().listStatus(p);
				for (FileStatus stat : stats) {
					delete(stat.getPath());
				}
				try {
					// Removes the directory itself after its children; this step adds nothing to
					// the counters and does not throttle.
					hdfs.getDistributedFs().delete(p, true);
				} catch (FileNotFoundException e) {
					System.out.println("target missing,delete continue");
				}
			}
		}
	}

	public static void verfyArgs(String[] args) throws Exception {
		if (args.length < 1 || null == args[0] || "".equals(args[0])) {
			throw new Exception("path to delete is required,please check your input");
		}
		if (!Pattern.matches(PATH_REGEX, args[0])) {
			throw new Exception("illegal base path " + args[0]
					+ ",please check your input");
		}
		delete_path = args[0];
	}

	/**
	 * A single directory delete can add up to MAX_BATCH at once, so the counter can overshoot,
	 * e.g. 90,000 + 50,000 = 140,000 triggers the check.
	 */
	public void waitIfNeeded() throws Exception {
		if (currDeleted >= MAX_BATCH) {
			Thread.sleep(1 * 1000);
			long start_time = System.currentTimeMillis();

			// 检查下待删除的快数目,超过安全值就Hold
			long currentCount = Deleter.hdfs.getDistributedFs()
					.getPendingDeletionBlocksCount();
			while (currentCount > MAX_SAFETY_COUNT) {
				System.out
						.println("wait pending delete below " + MAX_SAFETY_COUNT
								+ ",current is " + currentCount);
				Thread.sleep(DELETE_WAIT_TIME);
				currentCount = Deleter.hdfs.getDistributedFs()
						.getPendingDeletionBlocksCount();

				// Elapsed time is measured from after the initial one-second pause.
				if (System.currentTimeMillis() - start_time >= MAX_WAIT_TIME) {
					System.out
							.println("pending delete count keep above "
									+ MAX_SAFETY_COUNT + " for "
									+ MAX_WAIT_TIME / 1000 / 60 / 60
									+ " hours,delete action stop... ");
					// Ends the process directly, so the finally block in main does not run and no
					// summary is printed.
					System.exit(-1);
				}
			}

			// Reset only after the backlog is at or below MAX_SAFETY_COUNT, starting the next
			// batch count.
			currDeleted = 0;
		}
	}
}
