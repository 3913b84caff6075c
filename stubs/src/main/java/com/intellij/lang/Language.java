// Stand-in for the IntelliJ Platform's Language (called members only).
package com.intellij.lang;

public class Language {
    private final String id;

    public Language(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        return "Language: " + id;
    }
}
