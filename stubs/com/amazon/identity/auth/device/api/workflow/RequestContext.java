// Stand-in for Login with Amazon's request context: the Activity and its sign-in listeners.
package com.amazon.identity.auth.device.api.workflow;

import android.app.Activity;
import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestContext {
    private final Context context;
    private final List<AuthorizeListener> listeners = new CopyOnWriteArrayList<>();

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Activity activity) {
        return new RequestContext(activity);
    }

    public void registerListener(AuthorizeListener listener) {
        listeners.add(listener);
    }

    // Results are handed over at once, so none wait for a sign-in screen to return.
    public void onResume() {
    }

    public Context getContext() {
        return context;
    }

    public List<AuthorizeListener> getListeners() {
        return listeners;
    }
}
