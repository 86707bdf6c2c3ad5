// Stand-in for Login with Amazon's interactive listener.
package com.amazon.identity.auth.device.interactive;

public interface InteractiveListener<S, F, C> {
    void onSuccess(S result);

    void onError(F error);

    void onCancel(C cancellation);
}
