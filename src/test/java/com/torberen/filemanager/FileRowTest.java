/*
 * Checks what a list row derives from a file: the icon chosen from its name and the size text with
 * French byte units. It runs under Robolectric because the MIME lookup uses Android's MimeTypeMap.
 */
package com.torberen.filemanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Ce qu'une ligne affiche d'un fichier : l'icône de son type et sa taille. */
@RunWith(RobolectricTestRunner.class)
public class FileRowTest {

    /**
     * The File points at nothing on disk, so only its name can decide the icon.
     */
    private static int icon(String name) {
        return FileIcon.getIconRes(new File(name));
    }

    @Test
    public void iconFollowsTheMimeTypeFamily() {
        assertEquals(R.drawable.ic_file_image, icon("photo.jpg"));
        assertEquals(R.drawable.ic_file_video, icon("clip.mp4"));
        assertEquals(R.drawable.ic_file_audio, icon("song.mp3"));
        assertEquals(R.drawable.ic_file_pdf, icon("doc.pdf"));
        assertEquals(R.drawable.ic_file_archive, icon("backup.zip"));
        assertEquals(R.drawable.ic_file_text, icon("notes.txt"));
        // An extension with no known type falls back to the plain file icon.
        assertEquals(R.drawable.ic_file, icon("data.zzz"));
    }

    @Test
    public void extensionIsReadCaseInsensitivelyAndMayBeMissing() {
        assertEquals(R.drawable.ic_file_image, icon("PHOTO.JPG"));
        // A name without a dot has no extension, so the generic type is returned.
        assertEquals("application/octet-stream", MimeUtils.getMimeType(new File("Makefile")));
        assertEquals(R.drawable.ic_file, icon("Makefile"));
    }

    @Test
    public void sizeUnitChangesAtEachPowerOf1024() {
        assertEquals("0 o", FileAdapter.ViewHolder.formatSize(0));
        assertEquals("1023 o", FileAdapter.ViewHolder.formatSize(1023));
        assertEquals("1.0 Ko", FileAdapter.ViewHolder.formatSize(1024));
        // 1048575 / 1024 is 1023.999…, which rounds to 1024.0 with one decimal, so Mo starts only
        // at 1024 × 1024 exactly.
        assertEquals("1024.0 Ko", FileAdapter.ViewHolder.formatSize(1024 * 1024 - 1));
        assertEquals("5.0 Mo", FileAdapter.ViewHolder.formatSize(5L * 1024 * 1024));
        // Long.MAX_VALUE is just under 2^63 bytes, which is 8 times 1024^6, so it shows as 8.0 in
        // the largest unit.
        assertEquals("8.0 Eo", FileAdapter.ViewHolder.formatSize(Long.MAX_VALUE));
    }
}
