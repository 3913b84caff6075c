// Stand-in for the IntelliJ Platform's FileTypeManager: file types by extension (a fixed table of
// common languages; known binary extensions map to UNKNOWN, anything else to PLAIN_TEXT).
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.fileTypes.impl.NamedFileType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FileTypeManager {
    private static final FileTypeManager INSTANCE = new FileTypeManager();
    private static final Set<String> BINARY = Set.of(
        "png", "jpg", "jpeg", "gif", "bmp", "ico", "webp", "tif", "tiff", "zip", "jar", "war", "gz", "tgz", "bz2",
        "xz", "7z", "rar", "class", "exe", "dll", "so", "dylib", "o", "a", "bin", "pdf", "doc", "docx", "xls",
        "xlsx", "ppt", "pptx", "woff", "woff2", "ttf", "otf", "eot", "mp3", "mp4", "wav", "avi", "mov", "iso", "dat");
    private final Map<String, FileType> byExtension = new HashMap<>();

    private FileTypeManager() {
        lang("JAVA", "java");
        lang("Kotlin", "kt", "kts");
        lang("Groovy", "groovy", "gradle");
        lang("Scala", "scala");
        lang("Python", "py");
        lang("JavaScript", "js", "mjs", "cjs", "jsx");
        lang("TypeScript", "ts", "mts", "cts");
        lang("TypeScript JSX", "tsx");
        lang("JSON", "json");
        lang("XML", "xml", "xsd", "svg");
        lang("HTML", "html", "htm");
        lang("CSS", "css", "scss", "less");
        lang("YAML", "yaml", "yml");
        lang("Markdown", "md", "markdown");
        lang("Properties", "properties");
        lang("Shell Script", "sh", "bash", "zsh");
        lang("Go", "go");
        lang("Rust", "rs");
        lang("C/C++", "c", "h", "cpp", "hpp", "cc", "cxx");
        lang("C#", "cs");
        lang("PHP", "php");
        lang("Ruby", "rb");
        lang("SQL", "sql");
        lang("TOML", "toml");
        lang("Vue.js", "vue");
        lang("Dockerfile", "dockerfile");
    }

    private void lang(String name, String... extensions) {
        FileType type = new NamedFileType(name, extensions[0], false);
        for (String e : extensions) byExtension.put(e, type);
    }

    public static FileTypeManager getInstance() {
        return INSTANCE;
    }

    public FileType getFileTypeByExtension(String extension) {
        String e = extension.toLowerCase(Locale.ROOT);
        if (BINARY.contains(e)) return UnknownFileType.INSTANCE;
        FileType type = byExtension.get(e);
        // An extension missing from both tables gives PLAIN_TEXT here. The platform gives
        // UnknownFileType for an extension with no association.
        return type != null ? type : PlainTextFileType.INSTANCE;
    }

    public FileType getFileTypeByFileName(String fileName) {
        if (fileName.equalsIgnoreCase("Dockerfile")) return byExtension.get("dockerfile");
        int dot = fileName.lastIndexOf('.');
        // A name without a dot gives PLAIN_TEXT here. In the platform, such a name with no
        // association is unknown.
        return dot < 0 ? PlainTextFileType.INSTANCE : getFileTypeByExtension(fileName.substring(dot + 1));
    }
}
