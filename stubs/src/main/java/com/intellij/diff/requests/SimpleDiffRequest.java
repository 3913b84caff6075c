// Stand-in for the IntelliJ Platform's SimpleDiffRequest (called members only).
package com.intellij.diff.requests;

import com.intellij.diff.contents.DiffContent;

import java.util.Arrays;
import java.util.List;

public class SimpleDiffRequest extends DiffRequest {
    private final String title;
    private final List<DiffContent> contents;
    private final List<String> contentTitles;

    public SimpleDiffRequest(String title, DiffContent content1, DiffContent content2, String title1, String title2) {
        this.title = title;
        this.contents = Arrays.asList(content1, content2);
        this.contentTitles = Arrays.asList(title1, title2);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public List<DiffContent> getContents() {
        return contents;
    }

    public List<String> getContentTitles() {
        return contentTitles;
    }
}
