/*
 * File-system helpers for deleting a tree and for moving a file or directory. The move tries a
 * rename first and falls back to copying the tree and then deleting the source.
 */
package com.dalmeria.cattorrent.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    /**
     * Children are deleted before their directory because deleting a non-empty directory fails. A
     * failed child does not stop the rest, and the false result is carried up.
     */
    public static boolean deleteRecursive(File directory) throws IOException {
        boolean success = true;
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null)
                for (File child : files)
                    success &= deleteRecursive(child);
        }
        // Non-short-circuit & makes sure delete is still attempted even after an earlier failure.
        return success & directory.delete();
    }

    public static boolean move(File from, File to) throws IOException {
        boolean success = true;
        if (to.exists()) {
            success &= deleteRecursive(to);
        }
        // If an existing target cannot be fully removed, the method returns false and the source
        // is left untouched.
        if (!success) {
            return false;
        } else {
            // renameTo can fail, for example across file systems, so the tree is copied and the
            // source then deleted instead.
            if (!from.renameTo(to)) {
                copyDirectory(from, to);
                deleteRecursive(from);
            }
            return true;
        }
    }

    public static void copyDirectory(File sourceLocation, File targetLocation)
            throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs();
            }

            // Recurses per entry, creating target directories as needed. Plain files go to
            // copyFile, which overwrites an existing target.
            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            copyFile(sourceLocation, targetLocation);
        }
    }

    private static void copyFile(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[0x4002];
            int len;
            // read returns -1 at end of stream, which ends the loop. Each chunk is written with
            // its actual length, so a short final read copies only the bytes it got.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }


}
