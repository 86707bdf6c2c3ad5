// Stand-in for Login with Amazon's error.
package com.amazon.identity.auth.device;

import android.os.Bundle;

public class AuthError extends Exception {
    public enum ERROR_TYPE { ERROR_ACCESS_DENIED, ERROR_BAD_PARAM, ERROR_COM, ERROR_IO, ERROR_UNKNOWN }

    private final ERROR_TYPE type;

    public AuthError(String message, ERROR_TYPE type) {
        super(message);
        this.type = type;
    }

    public ERROR_TYPE getType() {
        return type;
    }

    public static AuthError extractError(Bundle bundle) {
        return (AuthError) bundle.getSerializable("AUTH_ERROR_EXECEPTION");
    }
}
