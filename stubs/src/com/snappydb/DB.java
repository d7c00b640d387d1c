// Stand-in for SnappyDB (native code): a key-value store of objects, each kept as a JSON file in
// the app's private storage.
package com.snappydb;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DB {
    private final Gson gson = new Gson();
    private final File dir;

    public DB(Context context) {
        dir = new File(context.getFilesDir(), "snappydb");
        dir.mkdirs();
    }

    public void put(String key, Object value) throws SnappydbException {
        try {
            // This stub stores values as Gson JSON files, whereas SnappyDB serializes them with
            // Kryo, so round-trip results can differ.
            Files.write(file(key).toPath(), gson.toJson(value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SnappydbException(e.toString());
        }
    }

    /** A missing key throws, as SnappyDB's get does. */
    public <T> T get(String key, Class<T> className) throws SnappydbException {
        try {
            return gson.fromJson(new String(Files.readAllBytes(file(key).toPath()), StandardCharsets.UTF_8), className);
        } catch (IOException e) {
            throw new SnappydbException("Key not found: " + key);
        }
    }

    public void del(String key) throws SnappydbException {
        if (!file(key).delete()) {
            throw new SnappydbException("Key not found: " + key);
        }
    }

    private File file(String key) throws SnappydbException {
        if (key == null || key.isEmpty()) {
            throw new SnappydbException("Empty key");
        }
        return new File(dir, key + ".json");
    }
}
