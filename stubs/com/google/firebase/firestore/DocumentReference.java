// Stand-in for firebase-firestore (not served here): reads and writes one document of the
// in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore store, String collection, String id) {
        this.store = store;
        this.collection = collection;
        this.id = id;
    }

    public Task<DocumentSnapshot> get() {
        synchronized (store) {
            Map<String, Object> data = documents().get(id);
            return Tasks.forResult(new DocumentSnapshot(data == null ? null : new HashMap<>(data)));
        }
    }

    /** Replaces the document with the fields of [data], a map of field names to values. */
    public Task<Void> set(Object data) {
        synchronized (store) {
            @SuppressWarnings("unchecked")
            Map<String, Object> fields = new HashMap<>((Map<String, Object>) data);
            documents().put(id, fields);
            return Tasks.forResult(null);
        }
    }

    /** Sets one field, then each further name and value pair; a missing document fails. */
    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        synchronized (store) {
            Map<String, Object> fields = documents().get(id);
            if (fields == null) {
                return Tasks.forException(new FirebaseFirestoreException(
                        "NOT_FOUND: No document to update: " + collection + "/" + id));
            }
            fields.put(field, value);
            for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
                fields.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
            }
            return Tasks.forResult(null);
        }
    }

    private Map<String, Map<String, Object>> documents() {
        return store.collections.computeIfAbsent(collection, name -> new HashMap<>());
    }
}
