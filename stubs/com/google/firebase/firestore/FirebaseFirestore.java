// Stand-in for firebase-firestore (not served here): documents live in memory, loaded from the
// "firestore" part of the file that com.google.firebase.StubBackend names, and loaded anew when
// the setting names another file.
package com.google.firebase.firestore;

import com.google.firebase.StubBackend;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static String loadedFrom;

    final Map<String, Map<String, Map<String, Object>>> collections;

    private FirebaseFirestore(Map<String, Map<String, Map<String, Object>>> collections) {
        this.collections = collections;
    }

    public static synchronized FirebaseFirestore getInstance() {
        String path = StubBackend.path();
        if (instance == null || !Objects.equals(path, loadedFrom)) {
            JsonElement stored = StubBackend.read("firestore");
            Map<String, Map<String, Map<String, Object>>> collections = stored == null ? null : new Gson().fromJson(
                    stored, new TypeToken<HashMap<String, HashMap<String, HashMap<String, Object>>>>() {}.getType());
            instance = new FirebaseFirestore(collections == null ? new HashMap<>() : collections);
            loadedFrom = path;
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }
}
