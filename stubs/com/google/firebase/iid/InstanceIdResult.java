// Stand-in for Firebase instance id, which is not served here: only the members the app calls,
// under the names the app calls them by.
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
