// Stand-in for firebase-firestore (not served here): a copy of one document's fields.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;
import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(@Nullable Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    @Nullable
    public String getString(String field) {
        // A non-string field throws ClassCastException here, not the real RuntimeException.
        return data == null ? null : (String) data.get(field);
    }

    @Nullable
    public Boolean getBoolean(String field) {
        return data == null ? null : (Boolean) data.get(field);
    }
}
