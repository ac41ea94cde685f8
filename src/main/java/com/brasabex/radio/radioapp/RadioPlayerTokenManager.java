/*
 * Keeps one random UUID per installation under the "token" key of the shared preferences file. The
 * constructor calls generateToken, so a token is stored once construction finishes, and later
 * calls return that stored value.
 */
package com.brasabex.radio.radioapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class RadioPlayerTokenManager {
    public static final String PREFS_NAME = "preferences.dat";

    private Context context = null;

    public RadioPlayerTokenManager(Context context) {
        this.context = context;

        generateToken();
    }

    public String generateToken() {
        String uuidInString = "";

        String foundToken = readTokenFromFile();

        // "noToken" is the value read when the key is absent; it means a new UUID must be created
        // and saved.
        if (foundToken.compareTo("noToken") != 0) {
            uuidInString = readTokenFromFile();
        } else {
            UUID uuid = UUID.randomUUID();
            uuidInString = uuid.toString();
            saveToken2File(uuidInString);
        }
        return uuidInString;
    }

    public void saveToken2File(String token) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // We need an Editor object to make preference changes.
        // All objects are from android.context.Context
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("token", token);

        // Commit the edits!
        editor.commit();
    }

    public String readTokenFromFile() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = settings.getString("token", "noToken");

        return token;
    }
}
