// Stand-in for firebase-database (not served here): a node of the tree; getValue maps it onto a
// class through Gson.
package com.google.firebase.database;

import androidx.annotation.Nullable;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private static final Gson GSON = new Gson();

    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, @Nullable JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null && !value.isJsonNull();
    }

    @Nullable
    public String getKey() {
        return key;
    }

    /** The children in the database's order: keys that are integers first, by value, then the rest. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        } else if (value != null && value.isJsonArray()) {
            for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                children.add(new DataSnapshot(String.valueOf(i), value.getAsJsonArray().get(i)));
            }
        }
        children.sort((a, b) -> compareKeys(a.key, b.key));
        return children;
    }

    @Nullable
    public <T> T getValue(Class<T> valueType) {
        if (!exists()) {
            return null;
        }
        try {
            // Gson fills fields directly by name and ignores the setters and @PropertyName
            // annotations that the real SDK's mapper honours.
            return GSON.fromJson(value, valueType);
        } catch (RuntimeException e) {
            throw new DatabaseException("Failed to convert value at " + key + " to " + valueType.getName(), e);
        }
    }

    private static int compareKeys(String a, String b) {
        Long x = asInteger(a);
        Long y = asInteger(b);
        if (x != null && y != null) {
            return Long.compare(x, y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    @Nullable
    private static Long asInteger(String key) {
        return key.matches("-?\\d{1,18}") ? Long.valueOf(key) : null;
    }
}
