// Stand-in for firebase-auth (not served here): what a sign-in or sign-up gives.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public interface AuthResult {
    @Nullable
    FirebaseUser getUser();
}
