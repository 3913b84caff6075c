// Stand-in for the IntelliJ Platform's CredentialAttributes (called members only).
package com.intellij.credentialStore;

public final class CredentialAttributes {
    private final String serviceName;

    public CredentialAttributes(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
