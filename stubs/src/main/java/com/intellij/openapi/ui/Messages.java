// Stand-in for the IntelliJ Platform's Messages: each dialog prints one line "[dialog] title: message"
// to standard output. Questions take their answer from a queue the launcher fills (pushAnswer); with
// an empty queue the answer is "no" / cancel.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Messages {
    public static final int OK = 0;
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;

    private static final ConcurrentLinkedQueue<String> ANSWERS = new ConcurrentLinkedQueue<>();

    /** Queues the answer for the next question (yes, no, or a text). */
    public static void pushAnswer(String answer) {
        ANSWERS.add(answer);
    }

    /** Takes the next queued answer, or null when none is queued. */
    public static String pollAnswer() {
        return ANSWERS.poll();
    }

    public static void clearAnswers() {
        ANSWERS.clear();
    }

    /** Prints "[dialog] title: message" on one line. */
    public static void printDialog(String title, String message) {
        String text = (title == null || title.isEmpty() ? "" : title + ": ") + (message == null ? "" : message);
        System.out.println("[dialog] " + text.replace("\r", "").replace("\n", " "));
    }

    private static boolean answeredYes() {
        String answer = pollAnswer();
        // Only yes, ok or y, in any case, count as agreement. An empty queue or any other text,
        // e.g. "sure", gives NO or CANCEL, where the platform waits for the user's button.
        return answer != null && (answer.equalsIgnoreCase("yes") || answer.equalsIgnoreCase("ok") || answer.equalsIgnoreCase("y"));
    }

    public static void showErrorDialog(Project project, String message, String title) {
        printDialog(title, message);
    }

    public static void showErrorDialog(String message, String title) {
        printDialog(title, message);
    }

    public static void showErrorDialog(Component component, String message, String title) {
        printDialog(title, message);
    }

    public static void showWarningDialog(Project project, String message, String title) {
        printDialog(title, message);
    }

    public static void showInfoMessage(Project project, String message, String title) {
        printDialog(title, message);
    }

    public static void showInfoMessage(String message, String title) {
        printDialog(title, message);
    }

    public static void showMessageDialog(String message, String title, Icon icon) {
        printDialog(title, message);
    }

    public static void showMessageDialog(Project project, String message, String title, Icon icon) {
        printDialog(title, message);
    }

    public static int showYesNoDialog(Project project, String message, String title, Icon icon) {
        printDialog(title, message);
        return answeredYes() ? YES : NO;
    }

    public static int showYesNoDialog(String message, String title, Icon icon) {
        return showYesNoDialog(null, message, title, icon);
    }

    public static int showOkCancelDialog(Project project, String message, String title, String okText, String cancelText, Icon icon) {
        printDialog(title, message);
        return answeredYes() ? OK : CANCEL;
    }

    public static int showOkCancelDialog(String message, String title, String okText, String cancelText, Icon icon) {
        return showOkCancelDialog(null, message, title, okText, cancelText, icon);
    }

    public static String showInputDialog(Project project, String message, String title, Icon icon) {
        printDialog(title, message);
        String answer = pollAnswer();
        // A missing answer, or no or cancel in any case, gives null, as cancelling the platform's
        // dialog does. Any other text is returned as queued.
        return answer == null || answer.equalsIgnoreCase("no") || answer.equalsIgnoreCase("cancel") ? null : answer;
    }

    public static String showInputDialog(String message, String title, Icon icon) {
        return showInputDialog(null, message, title, icon);
    }

    public static Icon getInformationIcon() { return new DialogIcon("information"); }

    public static Icon getWarningIcon() { return new DialogIcon("warning"); }

    public static Icon getErrorIcon() { return new DialogIcon("error"); }

    public static Icon getQuestionIcon() { return new DialogIcon("question"); }

    /**
     * Paints nothing, and each getter call returns a new object, unlike the platform's drawn
     * dialog icons.
     */
    private record DialogIcon(String name) implements Icon {
        @Override public void paintIcon(Component c, Graphics g, int x, int y) {}

        @Override public int getIconWidth() { return 32; }

        @Override public int getIconHeight() { return 32; }
    }
}
