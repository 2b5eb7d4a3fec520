package com.rd.recorder.utils;

import java.io.File;

/**
 * 文件路径: the root folder and new file paths under it.
 */
public final class PathUtils {
    private static String rootPath;
    private static int counter;

    public static void setRootPath(String path) {
        // The root is set whether or not mkdirs could make the folders.
        new File(path).mkdirs();
        rootPath = path;
    }

    public static String getRootPath() {
        return rootPath;
    }

    /**
     * A new path each call: root/<millis>_<counter>.<ext>
     */
    public static synchronized String createFilePath(String ext) {
        // The counter keeps paths apart within one millisecond, e.g. <millis>_0.mp4 then
        // <millis>_1.mp4.
        return rootPath + "/" + System.currentTimeMillis() + "_" + counter++ + "." + ext;
    }
}
