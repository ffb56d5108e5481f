/*
 * Moves bytes between streams and files: reading a stream fully into memory or text, writing text,
 * copying files, deleting directory trees and zipping files. The private write loop is the core
 * that copy and zipFiles share, with two flags choosing which ends it closes. Both text methods
 * use the platform default charset, so writeText output reads back correctly through readText
 * under the same default.
 */
package lu.bribevan.validator.lang.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lu.bribevan.validator.log.CNSLog;

public final class IOUtil {

    private IOUtil() {}

    /**
     * Reads 512-byte chunks until read returns -1, then closes in; an empty stream gives a
     * zero-length array.
     */
    public static byte[] readBytes(InputStream in)
            throws IOException {
        final byte[] bytes = new byte[512];
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int read;(read = in.read(bytes)) != -1;) {
            out.write(bytes, 0, read);
        }
        in.close();
        return out.toByteArray();
    }

    public static String readText(InputStream in)
            throws IOException {
        return new String(readBytes(in), Charset.defaultCharset());
    }

    /**
     * out is flushed and closed here, so it takes no further writes.
     */
    public static void writeText(OutputStream out, String txt)
            throws IOException {
        out.write(txt.getBytes(Charset.defaultCharset()));
        out.flush();
        out.close();
    }

    private static void write(InputStream in,
                              OutputStream out,
                              boolean closeInputStream,
                              boolean closeOutputStream)
            throws IOException {
        final byte[] bytes = new byte[512];
        for (int read;(read = in.read(bytes)) != -1;) {
            out.write(bytes, 0, read);
        }
        if(closeInputStream) {
            in.close();
        }
        if(closeOutputStream) {
            // Flushing before closing pushes buffered bytes to the target.
            out.flush();
            out.close();
        }
    }

    public static void write(InputStream in,
                             OutputStream out)
            throws IOException {
        write(in, out, true, true);
    }

    public static void copy(File src,
                            File dst,
                            boolean override)
            throws IOException {
        // With an existing dst and override false nothing happens; otherwise dst is truncated and
        // rewritten.
        if (!dst.exists() || override) {
            // Both streams are closed even when opening the destination, reading or writing fails.
            try (final FileInputStream in = new FileInputStream(src);
                 final FileOutputStream out = new FileOutputStream(dst, false)) {
                write(in, out);
            }
        }
    }

    public static void deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            // Depth-first: the head is rescanned until it has no subdirectories left. For A
            // holding file f and directory B with file g: scanning A deletes f and queues B;
            // scanning B deletes g, finds nothing, deletes B; rescanning A finds nothing and
            // deletes A.
            final LinkedList<File> dirQueue = new LinkedList<>(Collections.singletonList(dir));
            while (!dirQueue.isEmpty()) {
                final File dirToDelete = dirQueue.getFirst();
                // plain files are deleted right away, subdirectories are queued in front
                final File[] filesToDelete = dirToDelete.listFiles(sub -> {
                    if (sub.isDirectory()) {
                        dirQueue.addFirst(sub);
                        return true;
                    } else {
                        if (!sub.delete()) {
                            CNSLog.w("IOUtil", "Could not delete " + sub.getAbsolutePath());
                        }
                        return false;
                    }
                });
                if (CollectionsUtil.isEmpty(filesToDelete)) {
                    if (!dirToDelete.delete()) {
                        CNSLog.w("IOUtil", "Could not delete " + dirToDelete.getAbsolutePath());
                    }
                    dirQueue.removeFirst();
                }
            }
        }
    }

    public static void zipFiles(File dest, File ... files)
            throws IOException {
        try(final FileOutputStream fos = new FileOutputStream(dest);
            final ZipOutputStream zos = new ZipOutputStream(fos)) {
            for (File file : files) {
                // Entry names drop the directory path, so two files sharing a name make
                // putNextEntry throw a ZipException.
                zos.putNextEntry(new ZipEntry(file.getName()));
                // Each input is closed, also when the copy fails, but the zip stream stays open for
                // the next entry and is closed by the outer try block.
                try (final FileInputStream in = new FileInputStream(file)) {
                    write(in, zos, true, false);
                }
                zos.closeEntry();
            }
        }
    }
}
