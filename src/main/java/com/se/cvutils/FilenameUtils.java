package com.se.cvutils;

import java.io.File;

public class FilenameUtils {

    /**
     * The text after the last dot of the file name, or "" when the name has no dot.
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
