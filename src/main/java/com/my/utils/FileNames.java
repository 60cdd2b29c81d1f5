package com.my.utils;

import java.io.File;

public class FileNames {

    /** Turns a name (a url or a title) into a file name: the last path part, without characters a file name can't hold. */
    public static String toFileName(String name) {
        String n = getFileName(name);
        return n == null ? "" : n.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** Name part of a path ("/a/b.mp3" gives "b.mp3"); null for a null or nameless path. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String n = new File(path).getName();
        return n.isEmpty() ? null : n;
    }
}
