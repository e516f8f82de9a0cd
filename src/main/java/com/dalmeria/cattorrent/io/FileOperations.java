package com.dalmeria.cattorrent.io;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;

public class FileOperations {

  private boolean copyFile(File source, File target) {
    try (FileInputStream in = new FileInputStream(source);
         FileChannel inChannel = in.getChannel();
         FileOutputStream out = new FileOutputStream(target);
         FileChannel outChannel = out.getChannel()) {
      // A single transferTo call; its return count is not checked.
      inChannel.transferTo(0, inChannel.size(), outChannel);
    } catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Depth-first deletion; returns false if any single delete failed, but still continues with the
   * rest.
   */
  public boolean deleteRecursively(File torrentFolder) {
    boolean success = true;
    final Deque<File> files = new LinkedList<>(ImmutableList.of(torrentFolder));
    for (; ; ) {
      File next = files.poll();
      if (next == null) {
        break;
      }
      File[] children = next.listFiles();
      // An empty directory falls into the delete branch like a plain file.
      if (children != null && children.length > 0) {
        // Revisit the directory after its children have been deleted.
        files.addFirst(next);
        for (File c : children) {
          files.addFirst(c);
        }
      } else {
        success &= next.delete();
      }
    }
    return success;
  }

  public boolean moveFile(File source, File target) {
    if (source.renameTo(target)) {
      return true;
    }

    // Rename failed: copy file by file, then delete whichever side is not kept.
    final Deque<File> files = new LinkedList<>(ImmutableList.of(source));
    boolean success = true;
    for (; ; ) {
      File next = files.poll();
      if (next == null) {
        break;
      }
      File[] children = next.listFiles();
      // Path relative to the source's parent, so the source's own name is recreated under the
      // target.
      String targetDir = next.getPath().substring(source.getParentFile().getPath().length());
      if (children != null && children.length > 0) {
        // Added at the tail, so traversal is breadth-first and parent directories are created
        // before their files.
        Collections.addAll(files, children);
        new File(target, targetDir).mkdirs();
      } else {
        success &= copyFile(next, new File(target, targetDir));
      }
    }

    if (success) {
      // On success the source is removed; on failure the partial copy under the target is removed,
      // leaving the source intact.
      deleteRecursively(source);
    } else {
      deleteRecursively(target);
    }
    return success;
  }
}
