// Stand-in for the IntelliJ Platform's service container: creates each service once per container,
// loads and saves PersistentStateComponent state as JSON under <config>/options/<State.name>.json.
package com.intellij.openapi.components.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.components.State;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.impl.MessageBusImpl;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ComponentManagerImpl extends UserDataHolderBase implements ComponentManager {
    private static final Logger LOG = Logger.getInstance(ComponentManagerImpl.class);
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Map<Class<?>, Class<?>> implementations = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final Set<Class<?>> creating = new HashSet<>();
    private final List<CoroutineScope> scopes = new ArrayList<>();
    protected final MessageBusImpl messageBus;
    private volatile boolean disposed;

    protected ComponentManagerImpl(String name, ComponentManagerImpl parent) {
        messageBus = new MessageBusImpl(name, parent == null ? null : parent.messageBus);
    }

    /** Registers the class to create when {@code serviceInterface} is asked for (plugin.xml serviceInterface/serviceImplementation). */
    public void registerService(Class<?> serviceInterface, Class<?> serviceImplementation) {
        implementations.put(serviceInterface, serviceImplementation);
    }

    /** Puts a ready-made instance in the container. */
    public synchronized <T> void registerServiceInstance(Class<T> serviceInterface, T instance) {
        services.put(serviceInterface, instance);
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    @Override
    public boolean isDisposed() {
        return disposed;
    }

    /** True when a @Service class is meant for the other level of container (e.g. APP asked on a project). */
    protected abstract boolean belongsElsewhere(Service annotation);

    protected abstract ComponentManager elsewhere();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        synchronized (this) {
            Object existing = services.get(serviceClass);
            if (existing != null) return (T) existing;
        }
        Class<?> impl = implementations.get(serviceClass);
        if (impl == null) {
            Service annotation = serviceClass.getAnnotation(Service.class);
            if (annotation != null && belongsElsewhere(annotation) && elsewhere() != null) {
                return elsewhere().getService(serviceClass);
            }
            if (serviceClass.isInterface() || Modifier.isAbstract(serviceClass.getModifiers())) return null;
            impl = serviceClass;
        }
        if (disposed) throw new IllegalStateException(this + " is disposed; cannot create " + serviceClass.getName());
        synchronized (this) {
            Object existing = services.get(serviceClass);
            if (existing != null) return (T) existing;
            if (!creating.add(serviceClass)) {
                throw new IllegalStateException("Cyclic service initialization: " + serviceClass.getName());
            }
            try {
                Object instance = instantiate(impl);
                services.put(serviceClass, instance);
                if (instance instanceof PersistentStateComponent<?> component) loadState(component);
                if (instance instanceof Disposable d) Disposer.register(this, d);
                return (T) instance;
            } finally {
                creating.remove(serviceClass);
            }
        }
    }

    private Object instantiate(Class<?> impl) {
        try {
            Constructor<?> best = null;
            for (Constructor<?> c : impl.getDeclaredConstructors()) {
                if (accepts(c) && (best == null || c.getParameterCount() > best.getParameterCount())) best = c;
            }
            if (best == null) throw new IllegalStateException("No usable constructor in " + impl.getName());
            best.setAccessible(true);
            Class<?>[] types = best.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = CoroutineScope.class.isAssignableFrom(types[i]) ? newScope() : this;
            }
            return best.newInstance(args);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException("Cannot create service " + impl.getName() + ": " + cause, cause);
        }
    }

    private boolean accepts(Constructor<?> c) {
        for (Class<?> type : c.getParameterTypes()) {
            if (type == CoroutineScope.class) continue;
            if (type.isInstance(this) && (type == Project.class || ComponentManager.class.isAssignableFrom(type))) continue;
            return false;
        }
        return true;
    }

    private CoroutineScope newScope() {
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
        synchronized (scopes) {
            scopes.add(scope);
        }
        return scope;
    }

    // ---- PersistentStateComponent storage ----

    private static Path stateFile(Object component) {
        State state = component.getClass().getAnnotation(State.class);
        if (state == null) return null;
        // The storages of @State are ignored here, so each component gets its own file named after
        // State.name; the platform writes to the file given in @Storage, which several components
        // may share.
        return Path.of(PathManager.getConfigPath(), "options", state.name() + ".json");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void loadState(PersistentStateComponent component) {
        Path file = stateFile(component);
        if (file == null || !Files.isRegularFile(file)) return;
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            Object current = component.getState();
            Type type = current != null ? current.getClass() : stateType(component.getClass());
            if (type == null) return;
            // Decoded from JSON with Gson here; the platform stores component state as XML.
            Object loaded = GSON.fromJson(json, type);
            if (loaded != null) component.loadState(loaded);
        } catch (Exception e) {
            LOG.warn("Cannot load state of " + component.getClass().getName() + " from " + file, e);
        }
    }

    private static Type stateType(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == PersistentStateComponent.class) {
                    return p.getActualTypeArguments()[0];
                }
            }
        }
        return null;
    }

    private static void saveState(PersistentStateComponent<?> component) {
        Path file = stateFile(component);
        if (file == null) return;
        try {
            Object state = component.getState();
            if (state == null) return;
            String json = GSON.toJson(state);
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, json, StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Cannot save state of " + component.getClass().getName() + " to " + file, e);
        }
    }

    /** Writes the state of every PersistentStateComponent created in this container. */
    public void saveComponents() {
        List<Object> list;
        synchronized (this) {
            list = new ArrayList<>(services.values());
        }
        for (Object s : list) {
            if (s instanceof PersistentStateComponent<?> c) saveState(c);
        }
    }

    /** The services created so far (for the launcher and tests). */
    public synchronized List<Object> createdServices() {
        return new ArrayList<>(services.values());
    }

    @Override
    public void dispose() {
        if (disposed) return;
        saveComponents();
        disposed = true;
        synchronized (scopes) {
            for (CoroutineScope scope : scopes) CoroutineScopeKt.cancel(scope, null);
            scopes.clear();
        }
        messageBus.dispose();
    }

    protected static ComponentManager application() {
        return ApplicationManager.getApplication();
    }
}
