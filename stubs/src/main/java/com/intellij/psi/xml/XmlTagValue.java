// Stand-in for the IntelliJ Platform's XmlTagValue (called members only).
package com.intellij.psi.xml;

public interface XmlTagValue {
    String getText();
}
