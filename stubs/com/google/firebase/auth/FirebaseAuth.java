// Stand-in for firebase-auth (a sign-in service, not served here): accounts live in memory and
// are forgotten when the setting of com.google.firebase.StubBackend names another file. No e-mail
// is sent.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StubBackend;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private static String loadedFrom;

    private final Map<String, String[]> accounts = new HashMap<>(); // e-mail -> uid, password
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        String path = StubBackend.path();
        if (instance == null || !Objects.equals(path, loadedFrom)) {
            instance = new FirebaseAuth();
            loadedFrom = path;
        }
        return instance;
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates the account and signs it in; an address in use fails. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        // This stub checks neither the address format nor the password length, whereas the real
        // SDK rejects a password under six characters with FirebaseAuthWeakPasswordException.
        // Every task it returns is already complete; a real one finishes later.
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (accounts.containsKey(key)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        accounts.put(key, new String[] {uid, password});
        return signIn(new FirebaseUser(uid));
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        String[] account = accounts.get(email.trim().toLowerCase(Locale.ROOT));
        if (account == null) {
            // The real SDK reports an unknown user with FirebaseAuthInvalidUserException and a
            // wrong password with FirebaseAuthInvalidCredentialsException. This stub throws a
            // plain FirebaseAuthException instead, so a catch on those subclasses never matches.
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        if (!account[1].equals(password)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password."));
        }
        return signIn(new FirebaseUser(account[0]));
    }

    public synchronized void signOut() {
        currentUser = null;
        notifyListeners();
    }

    /** Succeeds for a known address (the stand-in sends nothing); an unknown one fails. */
    public synchronized Task<Void> sendPasswordResetEmail(@NonNull String email) {
        if (!accounts.containsKey(email.trim().toLowerCase(Locale.ROOT))) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        return Tasks.forResult(null);
    }

    /** The listener is told at once (on the main thread, as later changes are). */
    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return Tasks.forResult(() -> user);
    }

    private void notifyListeners() {
        Handler main = new Handler(Looper.getMainLooper());
        for (AuthStateListener listener : listeners) {
            main.post(() -> {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(this);
                }
            });
        }
    }
}
