// Stand-in for the IntelliJ Platform's XmlTag (called members only).
package com.intellij.psi.xml;

public interface XmlTag {
    String getName();

    XmlTag[] getSubTags();

    XmlTagValue getValue();

    String getAttributeValue(String name);
}
