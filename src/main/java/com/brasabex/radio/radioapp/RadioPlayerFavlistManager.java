package com.brasabex.radio.radioapp;

import android.content.Context;
import android.content.SharedPreferences;

public class RadioPlayerFavlistManager {
    public static final String PREFS_NAME = "preferences.dat";

    private String[] favList = null;
    private Context context = null;

    public RadioPlayerFavlistManager(Context context) {
        this.context = context;
        favList = readFavlistFromPreferences(); // Speichert im Favlist-Vektor die Codes der Sender auf den Favoritenlisten
    }

    public String[] readFavlistFromPreferences() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String str = settings.getString("favlist", "");
        String stations[] = str.split("\\|");

        return stations;
    }

    public void addRadioStream(String newStation) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String str = settings.getString("favlist", "");
        if (!stationFoundInFavList(newStation)) {
            str = str + newStation + "|";

            // We need an Editor object to make preference changes.
            // All objects are from android.context.Context
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("favlist", str);

            // Commit the edits!
            editor.commit();
        }
    }

    public void removeRadioStream(String code) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String str = ("|" + settings.getString("favlist", "")).replace("|" + code, "|").substring(1);

        // We need an Editor object to make preference changes.
        // All objects are from android.context.Context
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("favlist", str);

        // Commit the edits!
        editor.commit();
    }

    public Boolean stationFoundInFavList(String stationCode) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String str = settings.getString("favlist", "");
        if (!("|" + str).contains("|" + stationCode + "|")) {
            return false;
        } else {
            return true;
        }
    }
}
