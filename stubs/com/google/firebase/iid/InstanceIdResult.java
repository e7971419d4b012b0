// Stand-in for Firebase instance id, which is not served here: only the members the app calls.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    /** The token. */
    public String getToken() {
        return token;
    }
}
