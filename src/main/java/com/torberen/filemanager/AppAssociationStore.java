package com.torberen.filemanager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Mémorise l'application par défaut associée à chaque type MIME.
 */
public final class AppAssociationStore {

    /**
     * Each MIME type string is used as a key in this one file, so clearAll removes every
     * association at once.
     */
    private static final String PREFS_NAME = "app_associations";

    private final SharedPreferences prefs;

    public AppAssociationStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Retourne le packageName associé au type MIME, ou null. */
    public String getPreferredApp(String mimeType) {
        return prefs.getString(mimeType, null);
    }

    public void setPreferredApp(String mimeType, String packageName) {
        // apply() writes to disk in the background, yet getPreferredApp sees the new value
        // immediately.
        prefs.edit().putString(mimeType, packageName).apply();
    }

    public void clearPreferredApp(String mimeType) {
        prefs.edit().remove(mimeType).apply();
    }

    public void clearAll() {
        prefs.edit().clear().apply();
    }
}
