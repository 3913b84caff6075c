// Stand-in for the IntelliJ Platform's PasswordSafe (called members only): an in-memory store.
package com.intellij.ide.passwordSafe;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.credentialStore.Credentials;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PasswordSafe {
    public static final PasswordSafe instance = new PasswordSafe();

    /**
     * Kept only in memory, so passwords are lost at exit, unlike the platform's default persistent
     * store.
     */
    private final Map<String, Credentials> store = new ConcurrentHashMap<>();

    private PasswordSafe() {
    }

    public void set(CredentialAttributes attributes, Credentials credentials) {
        if (credentials == null) store.remove(attributes.getServiceName());
        else store.put(attributes.getServiceName(), credentials);
    }

    public String getPassword(CredentialAttributes attributes) {
        Credentials credentials = store.get(attributes.getServiceName());
        return credentials == null ? null : credentials.getPasswordAsString();
    }
}
