// Stand-in PSI file (no IntelliJ Platform parser here): its children are the declaration lines found by a line scan.
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.tree.IElementType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Each child is one line that declares a class or a function, with the element type names of the
 * platform's parsers: Java {@code CLASS}/{@code METHOD}, Kotlin {@code CLASS}/{@code FUN},
 * JavaScript and TypeScript {@code JS:CLASS}/{@code JS:FUNCTION_DECLARATION}, Python
 * {@code Py:CLASS_DECLARATION}/{@code Py:FUNCTION_DECLARATION}. A child's text is its line.
 */
final class LineScanPsiFile implements PsiFile {
    private static final Pattern KT_CLASS = Pattern.compile(
            "^\\s*(?:(?:public|private|internal|protected|open|abstract|sealed|data|enum|inner|annotation|value|expect|actual)\\s+)*(?:class|interface|object)\\s+\\w+.*");
    private static final Pattern KT_FUN = Pattern.compile(
            "^\\s*(?:(?:public|private|internal|protected|open|abstract|override|suspend|inline|operator|infix|tailrec|external|expect|actual)\\s+)*fun\\s+.*");
    private static final Pattern JAVA_CLASS = Pattern.compile(
            "^\\s*(?:(?:public|private|protected|static|final|abstract|sealed|non-sealed|strictfp)\\s+)*(?:class|interface|enum|record|@interface)\\s+\\w+.*");
    private static final Pattern JAVA_METHOD = Pattern.compile(
            "^\\s*(?:(?:public|private|protected|static|final|abstract|synchronized|native|default|strictfp)\\s+)*(?:<[^>]+>\\s+)?[\\w.<>\\[\\],?]+\\s+\\w+\\s*\\([^;]*$");
    private static final Pattern JS_CLASS = Pattern.compile(
            "^\\s*(?:export\\s+)?(?:default\\s+)?(?:abstract\\s+)?class\\s+\\w+.*");
    private static final Pattern JS_FUNCTION = Pattern.compile(
            "^\\s*(?:export\\s+)?(?:default\\s+)?(?:async\\s+)?function\\b.*");
    private static final Pattern PY_CLASS = Pattern.compile("^\\s*class\\s+\\w+.*");
    private static final Pattern PY_FUNCTION = Pattern.compile("^\\s*(?:async\\s+)?def\\s+\\w+.*");
    private static final Pattern NOT_A_METHOD = Pattern.compile("^\\s*(?:return|new|else|throw|if|for|while|switch|catch)\\b.*");
    private static final IElementType FILE = new IElementType("FILE");

    private final VirtualFile file;
    private final Language language;

    LineScanPsiFile(VirtualFile file) {
        this.file = file;
        this.language = new Language(languageId(file.getName()));
    }

    @Override
    public Language getLanguage() {
        return language;
    }

    @Override
    public VirtualFile getVirtualFile() {
        return file;
    }

    @Override
    public String getText() {
        try {
            Document document = FileDocumentManager.getInstance().getDocument(file);
            return document != null ? document.getText() : new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public PsiElement[] getChildren() {
        List<PsiElement> children = new ArrayList<>();
        // Each call rescans the current text and builds new child objects, while platform PSI
        // keeps its tree between calls until the document changes.
        for (String line : getText().split("\r?\n")) {
            String type = declarationType(line);
            if (type != null) children.add(new Line(line.stripTrailing(), new IElementType(type)));
        }
        return children.toArray(new PsiElement[0]);
    }

    @Override
    public ASTNode getNode() {
        // Every file's node has the element type FILE here, whatever the language, while in the
        // platform each language's parser definition supplies its own file element type.
        return () -> FILE;
    }

    @Override
    public String toString() {
        return "PsiFile:" + file.getName();
    }

    private String declarationType(String line) {
        switch (language.getID()) {
            case "kotlin":
                if (KT_CLASS.matcher(line).matches()) return "CLASS";
                return KT_FUN.matcher(line).matches() ? "FUN" : null;
            case "JAVA":
                if (JAVA_CLASS.matcher(line).matches()) return "CLASS";
                return JAVA_METHOD.matcher(line).matches() && !NOT_A_METHOD.matcher(line).matches() ? "METHOD" : null;
            case "JavaScript":
            case "TypeScript":
                if (JS_CLASS.matcher(line).matches()) return "JS:CLASS";
                return JS_FUNCTION.matcher(line).matches() ? "JS:FUNCTION_DECLARATION" : null;
            case "Python":
                if (PY_CLASS.matcher(line).matches()) return "Py:CLASS_DECLARATION";
                return PY_FUNCTION.matcher(line).matches() ? "Py:FUNCTION_DECLARATION" : null;
            default:
                return null;
        }
    }

    private static String languageId(String name) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        switch (ext) {
            case "java": return "JAVA";
            case "kt": case "kts": return "kotlin";
            case "js": case "jsx": case "mjs": case "cjs": return "JavaScript";
            case "ts": case "tsx": return "TypeScript";
            case "py": return "Python";
            default: return "TEXT";
        }
    }

    private static final class Line implements PsiElement {
        private final String text;
        private final IElementType type;

        Line(String text, IElementType type) {
            this.text = text;
            this.type = type;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public PsiElement[] getChildren() {
            // A declaration line never has children here, so a Java class does not contain its
            // methods the way it does in platform PSI, and PsiTreeUtil sees only a flat list under
            // the file.
            return new PsiElement[0];
        }

        @Override
        public ASTNode getNode() {
            return () -> type;
        }
    }
}
