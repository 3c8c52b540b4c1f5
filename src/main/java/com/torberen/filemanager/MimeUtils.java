package com.torberen.filemanager;

import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Locale;

/**
 * Déduit le type MIME d'un fichier de l'extension de son nom.
 */
public final class MimeUtils {

    /** Type générique, quand l'extension manque ou n'est pas connue. */
    private static final String GENERIC = "application/octet-stream";

    private MimeUtils() {
    }

    @NonNull
    public static String getMimeType(@NonNull File file) {
        String name = file.getName();
        int dotIndex = name.lastIndexOf('.');
        String mime = dotIndex < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dotIndex + 1).toLowerCase(Locale.ROOT));
        return mime != null ? mime : GENERIC;
    }
}
