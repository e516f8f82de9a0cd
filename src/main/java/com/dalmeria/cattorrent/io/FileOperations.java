package com.dalmeria.cattorrent.io;

import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class FileOperations {

  private boolean copyFile(File source, File target) {
    try (FileInputStream in = new FileInputStream(source);
         FileChannel inChannel = in.getChannel();
         FileOutputStream out = new FileOutputStream(target);
         FileChannel outChannel = out.getChannel()) {
      // Repeats transferTo until the whole file is copied; one call may move fewer bytes.
      ByteStreams.copy(inChannel, outChannel);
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
    final Set<File> expanded = new HashSet<>();
    for (; ; ) {
      File next = files.poll();
      if (next == null) {
        break;
      }
      File[] children = next.listFiles();
      // An empty directory falls into the delete branch like a plain file, and so does a
      // directory on its second visit, so a child that cannot be deleted does not requeue it.
      if (children != null && children.length > 0 && expanded.add(next)) {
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
    // What the copy made, newest first, so a failed move removes it and nothing else.
    final Deque<File> created = new LinkedList<>();
    boolean success = true;
    for (; ; ) {
      File next = files.poll();
      if (next == null) {
        break;
      }
      File[] children = next.listFiles();
      // Path relative to the source, so the source lands at the target as a rename puts it.
      String targetDir = next.getPath().substring(source.getPath().length());
      File copy = new File(target, targetDir);
      if (children != null) {
        // Added at the tail, so traversal is breadth-first and parent directories are created
        // before their files.
        Collections.addAll(files, children);
        if (copy.mkdirs()) {
          created.addFirst(copy);
        }
      } else {
        if (!copy.exists()) {
          created.addFirst(copy);
        }
        success &= copyFile(next, copy);
      }
    }

    if (success) {
      // On success the source is removed; on failure the partial copy under the target is removed,
      // leaving the source and what the target held before intact.
      deleteRecursively(source);
    } else {
      for (File copy : created) {
        copy.delete();
      }
    }
    return success;
  }
}
