// Stand-in for the Firebase back end (no registry here serves the Auth, Firestore or Realtime
// Database SDKs): the JSON file that the system property "bestans.data" names holds the Realtime
// Database tree under "database" and the Firestore collections under "firestore".
package com.google.firebase;

import androidx.annotation.Nullable;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class StubBackend {
    public static final String SETTING = "bestans.data";

    private StubBackend() {}

    /** The file the setting names now, or null. */
    @Nullable
    public static String path() {
        return System.getProperty(SETTING);
    }

    /** The named part of the file, or null when no readable file is named (as when offline). */
    @Nullable
    public static JsonElement read(String part) {
        String path = path();
        if (path == null || !new File(path).canRead()) {
            return null;
        }
        try {
            JsonObject root = JsonParser.parseString(
                    new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            return root.get(part);
        } catch (Exception e) {
            return null;
        }
    }
}
