/*
 * Stand-in for the maker's net.sf.sahi.util.FileUtils, which can't be had:
 * only the members that this project calls.
 */
package net.sf.sahi.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
    public static void copyFile(File src, File dst) throws IOException {
        dst.getAbsoluteFile().getParentFile().mkdirs();
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyFile(String src, String dst) throws IOException {
        copyFile(new File(src), new File(dst));
    }
}
