/*
 * Keeps one JSON record as text under the key "record" in a private SharedPreferences file. Writes
 * use commit, so a failed write throws instead of passing silently, and a null record removes it.
 */
package ru.zennoto.connector;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class StoredRecord {
    private StoredRecord() {}

    static JSONObject load(Context context, String file) throws JSONException {
        String text = context.getSharedPreferences(file, Context.MODE_PRIVATE).getString("record", null);
        return text == null ? null : new JSONObject(text);
    }

    static void replace(Context context, String file, JSONObject record) throws IOException {
        SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        if (record == null) editor.remove("record");
        else editor.putString("record", record.toString());
        if (!editor.commit()) throw new IOException("STORE_WRITE_FAILED");
    }
}
