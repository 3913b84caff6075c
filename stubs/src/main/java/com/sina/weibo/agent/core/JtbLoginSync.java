// Stand-in for the com.sina.weibo.agent plug-in: the login shared with the hosted extension.
package com.sina.weibo.agent.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kotlin.jvm.functions.Function0;

public final class JtbLoginSync {
    private static final Map<String, Function0<Payload>> PROVIDERS = new ConcurrentHashMap<>();

    private JtbLoginSync() {
    }

    public static void registerPayloadProvider(String name, Function0<Payload> provider) {
        PROVIDERS.put(name, provider);
    }

    /** Asks the provider registered under this name; null when there is none or it has no login. */
    public static Payload requestPayload(String name) {
        Function0<Payload> provider = PROVIDERS.get(name);
        return provider == null ? null : provider.invoke();
    }

    /** The login each provider offers now, as the hosted extension reads it: "name=oauth|pat|none". */
    public static String describe() {
        StringBuilder sb = new StringBuilder();
        new java.util.TreeMap<>(PROVIDERS).forEach((name, provider) -> {
            Payload p = provider.invoke();
            if (sb.length() > 0) sb.append(", ");
            sb.append(name).append('=').append(p == null ? "none" : p.getLoginType());
        });
        return sb.toString();
    }

    public static final class Payload {
        private final String loginType;
        private final String gitlabHost;
        private final String coderiderHost;
        private final String token;
        private final Boolean savePat;
        private final Object extra;
        private final String refreshToken;
        private final Long expiresAt;
        private final String clientId;
        private final String scopes;

        public Payload(String loginType, String gitlabHost, String coderiderHost, String token,
                       Boolean savePat, Object extra) {
            this(loginType, gitlabHost, coderiderHost, token, savePat, extra, null, null, null, null);
        }

        public Payload(String loginType, String gitlabHost, String coderiderHost, String token,
                       Boolean savePat, Object extra, String refreshToken, Long expiresAt,
                       String clientId, String scopes) {
            this.loginType = loginType;
            this.gitlabHost = gitlabHost;
            this.coderiderHost = coderiderHost;
            this.token = token;
            this.savePat = savePat;
            this.extra = extra;
            this.refreshToken = refreshToken;
            this.expiresAt = expiresAt;
            this.clientId = clientId;
            this.scopes = scopes;
        }

        public String getLoginType() { return loginType; }
        public String getGitlabHost() { return gitlabHost; }
        public String getCoderiderHost() { return coderiderHost; }
        public String getToken() { return token; }
        public Boolean getSavePat() { return savePat; }
        public Object getExtra() { return extra; }
        public String getRefreshToken() { return refreshToken; }
        public Long getExpiresAt() { return expiresAt; }
        public String getClientId() { return clientId; }
        public String getScopes() { return scopes; }
    }
}
