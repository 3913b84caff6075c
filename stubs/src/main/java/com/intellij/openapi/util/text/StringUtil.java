// Stand-in for the IntelliJ Platform's StringUtil (called members only).
package com.intellij.openapi.util.text;

public class StringUtil {
    public static String removeHtmlTags(String htmlString, boolean isRemoveStyleTag) {
        String s = htmlString;
        if (isRemoveStyleTag) s = s.replaceAll("(?is)<style[^>]*>.*?</style>", "");
        s = s.replaceAll("(?i)<br\\s*/?>", "\n");
        s = s.replaceAll("<[^>]*>", "");
        return unescapeXmlEntities(s);
    }

    public static String removeHtmlTags(String htmlString) {
        return removeHtmlTags(htmlString, false);
    }

    public static String unescapeXmlEntities(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    public static String escapeXmlEntities(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmptyOrSpaces(String s) {
        return s == null || s.isBlank();
    }
}
