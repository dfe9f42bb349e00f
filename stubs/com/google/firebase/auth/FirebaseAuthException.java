// Stand-in for firebase-auth (not served here): a refused sign-in, sign-up or reset.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String errorCode, String message) {
        super(errorCode + ": " + message);
    }
}
