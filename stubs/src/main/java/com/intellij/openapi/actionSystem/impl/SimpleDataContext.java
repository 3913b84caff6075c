// Stand-in for the IntelliJ Platform's SimpleDataContext (called members only).
package com.intellij.openapi.actionSystem.impl;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

public final class SimpleDataContext implements DataContext {
    private final Map<String, Object> data;
    private final DataContext parent;

    private SimpleDataContext(Map<String, Object> data, DataContext parent) {
        this.data = data;
        this.parent = parent;
    }

    @Override
    public Object getData(String dataId) {
        Object value = data.get(dataId);
        return value == null && parent != null ? parent.getData(dataId) : value;
    }

    public static DataContext getProjectContext(Project project) {
        return builder().add(CommonDataKeys.PROJECT, project).build();
    }

    public static Builder builder() {
        return new Builder(null);
    }

    public static final class Builder {
        private final Map<String, Object> data = new HashMap<>();
        private final DataContext parent;

        private Builder(DataContext parent) {
            this.parent = parent;
        }

        public <T> Builder add(DataKey<? super T> key, T value) {
            if (value != null) data.put(key.getName(), value);
            return this;
        }

        /**
         * This gives a new builder and leaves the one it is called on without the parent, so the
         * result must be used; the platform sets the parent on the same builder.
         */
        public Builder setParent(DataContext parent) {
            Builder b = new Builder(parent);
            b.data.putAll(data);
            return b;
        }

        public DataContext build() {
            return new SimpleDataContext(new HashMap<>(data), parent);
        }
    }
}
