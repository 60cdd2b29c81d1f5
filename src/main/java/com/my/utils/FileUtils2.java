/*
 * Static file helpers over java.io: existence and size checks, recursive delete, UTF-8 text
 * writes, rename, copy and move, and copying an Android raw resource out to disk. Every copy goes
 * through the private copy(InputStream, File), which makes the target's parent directories and
 * streams in 8 KB blocks, and every delete goes through the recursive delete(File). The boolean
 * methods report failure instead of throwing. copyFile(File, File) and moveFile pass IOException
 * on to the caller.
 */
package com.my.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils2 {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static long getFileSize(String path) {
        // File.length gives 0 for a missing file, so a missing file and an empty one look the same
        // here.
        return new File(path).length();
    }

    /** Deletes a file, or a directory with everything in it. */
    public static boolean deleteFile(String path) {
        // A null path yields false without touching the disk. Otherwise the result is that of
        // deleting the top entry only, since the results of the inner deletes are ignored.
        return path != null && delete(new File(path));
    }

    /** Empties a directory but keeps it. */
    public static void clearDir(String path) {
        // listFiles is null when the path is missing or is not a directory, so such a path is left
        // alone.
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
    }

    private static boolean delete(File f) {
        // Depth-first: children go first because File.delete refuses a non-empty directory. For a
        // plain file listFiles is null and the loop is skipped.
        File[] files = f.listFiles();
        if (files != null) {
            for (File c : files) {
                delete(c);
            }
        }
        return f.delete();
    }

    /** Writes text (UTF-8) to path, appending or starting the file over; parent dirs are made. */
    public static boolean writeFile(String path, String text, boolean append) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            // The mkdirs result is ignored; if the parent can't be made, the FileWriter below
            // throws and false is returned.
            file.getParentFile().mkdirs();
        }
        // With append false an existing file is truncated. Try-with-resources closes the writer on
        // both the success and the failure path.
        try (FileWriter w = new FileWriter(file, java.nio.charset.StandardCharsets.UTF_8, append)) {
            w.write(text);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public static void copyFile(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from)) {
            // The target is opened without append, so an existing file is overwritten.
            copy(in, to);
        }
    }

    public static boolean copyFile(String from, String to) {
        try {
            copyFile(new File(from), new File(to));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Moves a file, replacing the target; copies and deletes when a rename is not possible. */
    public static void moveFile(File from, File to) throws IOException {
        // The old target goes first, so renameTo is never asked to replace an existing file.
        if (to.exists()) {
            to.delete();
        }
        // renameTo fails across file systems. The fallback then copies and deletes the source; a
        // copy IOException propagates before the delete, so the source stays in place.
        if (!from.renameTo(to)) {
            copyFile(from, to);
            from.delete();
        }
    }

    /** Copies a raw resource to dir/name unless that file is already there. */
    public static void copyRawFile(Context context, int resId, String name, String dir) {
        File to = new File(dir, name);
        // An existing file of any size counts as done, so an earlier copy is never refreshed.
        if (to.exists()) {
            return;
        }
        try (InputStream in = context.getResources().openRawResource(resId)) {
            copy(in, to);
        } catch (Exception e) {
            // Failures are only printed; the caller gets no signal.
            e.printStackTrace();
        }
    }

    private static void copy(InputStream in, File to) throws IOException {
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop. With a non-empty buffer it
            // never returns 0, so > 0 works like != -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
