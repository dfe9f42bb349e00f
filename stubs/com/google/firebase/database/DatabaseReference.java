// Stand-in for firebase-database (not served here): a path into the tree; get() reads the file
// anew each time, and fails as offline when no readable file is named.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StubBackend;
import com.google.gson.JsonElement;
import java.util.Arrays;

public class DatabaseReference {
    private final String[] path;

    DatabaseReference(String[] path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String[] parts = pathString.replaceAll("^/+|/+$", "").split("/+");
        String[] joined = Arrays.copyOf(path, path.length + parts.length);
        System.arraycopy(parts, 0, joined, path.length, parts.length);
        return new DatabaseReference(joined);
    }

    public Task<DataSnapshot> get() {
        JsonElement node = StubBackend.read("database");
        if (node == null) {
            return Tasks.forException(new DatabaseException("Client is offline"));
        }
        for (String key : path) {
            node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
        }
        return Tasks.forResult(new DataSnapshot(path.length == 0 ? null : path[path.length - 1], node));
    }
}
