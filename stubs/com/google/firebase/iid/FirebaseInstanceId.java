package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id: the served one gets its token from Google's servers, which
 * can't be reached here. This one issues a random token of its own, kept for the process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
