// Stand-in for Firebase's instance ID, push provider (not served): hands out this app instance's push
// token, made once and kept for the life of the process.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String mToken = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The token for pushes from senderId; the same token for every sender and scope. */
    public String getToken(String senderId, String scope) throws IOException {
        return mToken;
    }
}
