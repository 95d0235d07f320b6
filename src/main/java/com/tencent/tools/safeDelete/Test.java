/*
 * Load generator that fills HDFS with small files. main starts a number of threads (50, or the
 * first argument) and then sleeps forever. Each thread loops without end, creating a file at a
 * random path under BASE and writing the bytes of SOURCE to it.
 */
package com.tencent.tools.safeDelete;

import com.tencent.tools.safeDelete.connector.HdfsConnector;

import java.io.OutputStream;
import java.util.Random;

import org.apache.hadoop.fs.Path;

public class Test extends Thread {


    public static String BASE = "/testdata";


    static Random r = new Random();


    public static String SOURCE = "1234567890qwertyuiopasdfghjklzxcvbnm";


    public static HdfsConnector hdfs;

    public static int threads = 50;


    public static void main(String[] args) throws Exception {
        hdfs = HdfsConnector.create();
        if (args.length > 0) {
            threads = Integer.parseInt(args[0]);
        }
        for (int i = 0; i < threads; i++) {
            new Test().start();
        }
        while (true) {
            Thread.sleep(1000);
        }
    }


    @Override
    public void run() {
        while (true) {
            OutputStream out = null;
            try {
                // Every failure is swallowed so the thread keeps writing. FileSystem.create
                // overwrites an existing file by default, so repeated names replace earlier files.
                out = hdfs.getFs().create(new Path(random()));
                out.write(SOURCE.getBytes());
            } catch (Exception e) {
            } finally {
                if (null != out) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public static String random() {
        // Yields paths like "/testdata/7/42/a9kq3", spread over up to 100 × 100 = 10,000
        // directories.
        return BASE + "/" + r.nextInt(100) + "/" + r.nextInt(100) + "/" + name();
    }


    public static String name() {
        StringBuffer sb = new StringBuffer();
        // Five characters from the 36-character SOURCE give 36^5 = 60,466,176 possible names per
        // directory.
        for (int i = 0; i < 5; i++) {
            sb.append(SOURCE.charAt(r.nextInt(SOURCE.length())));
        }
        return sb.toString();
    }

}
