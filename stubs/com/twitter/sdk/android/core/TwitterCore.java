// Stand-in for the Twitter client SDK's core: the session manager and one API client per session.
package com.twitter.sdk.android.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TwitterCore {
    static TwitterCore instance;
    private final TwitterAuthConfig authConfig;
    private final SessionManager sessionManager;
    private final Map<String, TwitterApiClient> apiClients = new ConcurrentHashMap<>();

    TwitterCore(TwitterConfig config) {
        authConfig = config.authConfig;
        sessionManager = new SessionManager(config.context);
    }

    public static TwitterCore getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    // Clients are kept by the session's token, so a new sign-in gets a new client.
    public TwitterApiClient getApiClient(TwitterSession session) {
        TwitterApiClient client = apiClients.get(session.getAuthToken().token);
        if (client == null) {
            client = new TwitterApiClient(session);
            addApiClient(session, client);
        }
        return client;
    }

    public void addApiClient(TwitterSession session, TwitterApiClient client) {
        apiClients.put(session.getAuthToken().token, client);
    }
}
