// Stand-in for the IntelliJ Platform's FileUtil (called members only).
package com.intellij.openapi.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    public static String toSystemIndependentName(String path) {
        return path.replace('\\', '/');
    }

    public static String toSystemDependentName(String path) {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    public static String loadFile(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    public static String loadFileOrNull(String path) {
        try {
            return loadFile(new File(path));
        } catch (IOException e) {
            return null;
        }
    }

    public static String loadFileOrNull(File file) {
        try {
            return loadFile(file);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeToFile(File file, String text) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    public static boolean createParentDirs(File file) {
        File parent = file.getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }

    public static boolean delete(File file) {
        // isDirectory follows symbolic links, so a link to a folder has the target's contents
        // deleted, which the platform's delete does not do.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File c : children) delete(c);
            }
        }
        return file.delete() || !file.exists();
    }
}
