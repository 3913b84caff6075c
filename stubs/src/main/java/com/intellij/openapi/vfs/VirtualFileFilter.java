// Stand-in for the IntelliJ Platform's VirtualFileFilter (called members only).
package com.intellij.openapi.vfs;

@FunctionalInterface
public interface VirtualFileFilter {
    VirtualFileFilter ALL = file -> true;
    VirtualFileFilter NONE = file -> false;

    boolean accept(VirtualFile file);
}
