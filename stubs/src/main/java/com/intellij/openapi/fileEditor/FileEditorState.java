// Stand-in for the IntelliJ Platform's FileEditorState (called members only).
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
    FileEditorState INSTANCE = new FileEditorState() {};
}
