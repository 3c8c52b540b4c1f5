/*
 * Picks a drawable for a file from the MIME type that MimeUtils gives for it. The checks run in a
 * fixed order: image, video and audio prefixes, then PDF, archive and text types. The first match
 * wins, and anything else gets the generic file icon.
 */
package com.torberen.filemanager;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import java.io.File;

/**
 * Détermine l'icône à afficher pour un fichier donné, d'après son type MIME
 * (imagerie, texte, archive, audio, vidéo, PDF, sinon générique).
 */
public final class FileIcon {

    private FileIcon() {
    }

    @DrawableRes
    public static int getIconRes(@NonNull File file) {
        String mime = MimeUtils.getMimeType(file);

        // A type such as "text/html" passes none of these earlier checks and reaches isText, which
        // gives the text icon.
        if (mime.startsWith("image/")) {
            return R.drawable.ic_file_image;
        }
        if (mime.startsWith("video/")) {
            return R.drawable.ic_file_video;
        }
        if (mime.startsWith("audio/")) {
            return R.drawable.ic_file_audio;
        }
        if (mime.equals("application/pdf")) {
            return R.drawable.ic_file_pdf;
        }
        if (isArchive(mime)) {
            return R.drawable.ic_file_archive;
        }
        if (isText(mime)) {
            return R.drawable.ic_file_text;
        }
        return R.drawable.ic_file;
    }

    /**
     * Any "text/" type counts, and so do the listed application types for script and data formats.
     */
    private static boolean isText(@NonNull String mime) {
        return mime.startsWith("text/")
                || mime.equals("application/json")
                || mime.equals("application/xml")
                || mime.equals("application/javascript")
                || mime.equals("application/x-javascript")
                || mime.equals("application/x-sh")
                || mime.equals("application/x-httpd-php")
                || mime.equals("application/x-python-code")
                || mime.equals("application/x-yaml");
    }

    /**
     * Only these exact types count, so a type not listed here, such as "application/x-gzip", falls
     * through to the generic icon.
     */
    private static boolean isArchive(@NonNull String mime) {
        return mime.equals("application/zip")
                || mime.equals("application/x-zip-compressed")
                || mime.equals("application/x-rar-compressed")
                || mime.equals("application/vnd.rar")
                || mime.equals("application/x-7z-compressed")
                || mime.equals("application/gzip")
                || mime.equals("application/x-tar")
                || mime.equals("application/x-bzip2")
                || mime.equals("application/x-xz")
                || mime.equals("application/java-archive");
    }
}
