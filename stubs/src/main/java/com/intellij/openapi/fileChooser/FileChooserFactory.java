// Stand-in for the IntelliJ Platform's FileChooserFactory: the dialogs print one line
// "[dialog] title: description" and take the path from the next queued dialog answer (relative paths
// are resolved against the project folder; for a save dialog "yes" takes the proposed name); with no
// answer, or "no", the dialog is cancelled.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileChooserFactory {
    private static final FileChooserFactory INSTANCE = new FileChooserFactory();

    public static FileChooserFactory getInstance() {
        return INSTANCE;
    }

    private static String answer() {
        String answer = Messages.pollAnswer();
        if (answer == null || answer.isBlank() || answer.equalsIgnoreCase("no") || answer.equalsIgnoreCase("cancel")) return null;
        return answer.trim();
    }

    private static File resolve(Project project, VirtualFile baseDir, String path) {
        File f = new File(path);
        if (f.isAbsolute()) return f;
        String base = baseDir != null ? baseDir.getPath() : project != null && project.getBasePath() != null ? project.getBasePath() : System.getProperty("user.dir");
        return new File(base, path);
    }

    /**
     * The parent component is ignored and no window opens, unlike the platform's modal chooser
     * dialog.
     */
    public FileChooserDialog createFileChooser(FileChooserDescriptor descriptor, Project project, Component parent) {
        return (p, toSelect) -> {
            Messages.printDialog(descriptor.getTitle(), descriptor.getDescription());
            String answer = answer();
            if (answer == null) return VirtualFile.EMPTY_ARRAY;
            List<VirtualFile> files = new ArrayList<>();
            // One answer may name several files, split on the system path separator; paths that
            // resolve to no file are dropped without notice.
            for (String part : answer.split(File.pathSeparator)) {
                if (part.isBlank()) continue;
                VirtualFile vf = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(resolve(p != null ? p : project, null, part.trim()));
                if (vf != null) files.add(vf);
            }
            return files.toArray(VirtualFile.EMPTY_ARRAY);
        };
    }

    public FileSaverDialog createSaveFileDialog(FileSaverDescriptor descriptor, Project project) {
        return new FileSaverDialog() {
            @Override
            public VirtualFileWrapper save(VirtualFile baseDir, String filename) {
                Messages.printDialog(descriptor.getTitle(), descriptor.getDescription() + (filename != null ? " [" + filename + "]" : ""));
                String answer = answer();
                if (answer == null) return null;
                String name = answer.equalsIgnoreCase("yes") || answer.equalsIgnoreCase("ok") ? filename : answer;
                if (name == null) return null;
                return new VirtualFileWrapper(resolve(project, baseDir, name));
            }

            @Override
            public VirtualFileWrapper save(String filename) {
                return save(null, filename);
            }
        };
    }
}
