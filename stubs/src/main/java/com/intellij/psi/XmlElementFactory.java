// Stand-in for the IntelliJ Platform's XmlElementFactory (called members only).
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTagValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a tag with a forgiving scan, not an XML parser: text need not be well-formed. Sub-tags
 * are the {@code <name ...>...</name>} and {@code <name .../>} elements directly inside; a tag's
 * value text is its raw inner text.
 */
public final class XmlElementFactory {
    private static final XmlElementFactory INSTANCE = new XmlElementFactory();
    private static final Pattern ELEMENT = Pattern.compile(
            "<([A-Za-z_][\\w.:-]*)((?:\\s+[^<>]*?)?)\\s*(?:/>|>(.*?)</\\1\\s*>)", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w.:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private XmlElementFactory() {
    }

    public static XmlElementFactory getInstance(Project project) {
        return INSTANCE;
    }

    public XmlTag createTagFromText(CharSequence text) {
        Matcher m = ELEMENT.matcher(text.toString().trim());
        if (!m.lookingAt()) throw new IllegalArgumentException("Not a tag: " + text);
        return tag(m);
    }

    private static XmlTag tag(Matcher m) {
        String name = m.group(1);
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher a = ATTRIBUTE.matcher(m.group(2) == null ? "" : m.group(2));
        while (a.find()) attributes.put(a.group(1), a.group(2) != null ? a.group(2) : a.group(3));
        String inner = m.group(3) == null ? "" : m.group(3);
        return new XmlTag() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public XmlTag[] getSubTags() {
                List<XmlTag> tags = new ArrayList<>();
                Matcher sub = ELEMENT.matcher(inner);
                while (sub.find()) tags.add(tag(sub));
                return tags.toArray(new XmlTag[0]);
            }

            @Override
            public XmlTagValue getValue() {
                return () -> inner;
            }

            @Override
            public String getAttributeValue(String attributeName) {
                return attributes.get(attributeName);
            }
        };
    }
}
