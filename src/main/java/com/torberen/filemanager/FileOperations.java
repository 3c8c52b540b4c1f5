package com.torberen.filemanager;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opérations récursives sur les fichiers : copie, déplacement, renommage et
 * suppression — le tout avec gestion des collisions de nom en ajoutant un
 * suffixe « (n) ».
 */
public final class FileOperations {

    public enum ClipboardMode {
        COPY,
        MOVE
    }

    private FileOperations() {
    }

    /** Copie ou déplace source vers destinationDir en résolvant les collisions. */
    public static void copyOrMove(
            @NonNull File source,
            @NonNull File destinationDir,
            @NonNull ClipboardMode mode) throws IOException {
        // Moving into the folder that already holds the source does nothing; otherwise
        // uniqueTarget would rename it to "name (1)".
        if (mode == ClipboardMode.MOVE && isSameDirectory(source, destinationDir)) {
            return;
        }

        // A folder pasted into itself or one of its subfolders would copy its own copy without end.
        String sourcePath = source.getCanonicalPath();
        String destinationPath = destinationDir.getCanonicalPath();
        if (destinationPath.equals(sourcePath) || destinationPath.startsWith(sourcePath + File.separator)) {
            throw new IOException("Impossible de copier " + source + " dans lui-même");
        }

        File target = uniqueTarget(destinationDir, source.getName());

        if (mode != ClipboardMode.MOVE) {
            copyRecursive(source, target);
        } else if (!source.renameTo(target)) {
            // Fallback : copie puis suppression de la source.
            copyRecursive(source, target);
            // The copy finishes before the source is deleted, so a failed copy leaves the source
            // intact.
            deleteRecursive(source);
        }
    }

    /** Renomme un fichier ou dossier, en ajoutant un suffixe en cas de collision. */
    public static void rename(@NonNull File source, @NonNull String newName) throws IOException {
        File parent = source.getParentFile();
        if (parent == null) {
            throw new IOException("Impossible de renommer " + source);
        }
        // Renaming to the current name still counts as a collision and yields "name (1)".
        File target = uniqueTarget(parent, newName);
        if (!source.renameTo(target)) {
            throw new IOException("Impossible de renommer " + source);
        }
    }

    /** Supprime récursivement un fichier ou dossier et tout son contenu. */
    public static void deleteRecursive(@NonNull File file) throws IOException {
        // Children are deleted first because a directory cannot be deleted while it still has
        // entries; the first failure stops the walk.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        if (!file.delete()) {
            throw new IOException("Impossible de supprimer " + file);
        }
    }

    private static void copyRecursive(@NonNull File source, @NonNull File target) throws IOException {
        if (source.isDirectory()) {
            // mkdirs returns false when the folder already exists, and the isDirectory check
            // accepts that case.
            if (!target.mkdirs() && !target.isDirectory()) {
                throw new IOException("Impossible de créer le dossier " + target);
            }
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyRecursive(child, new File(target, child.getName()));
                }
            }
        } else if (source.isFile()) {
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    /** Vérifie si la source est déjà dans le dossier de destination. */
    private static boolean isSameDirectory(@NonNull File source, @NonNull File destinationDir)
            throws IOException {
        File parent = source.getParentFile();
        // Canonical paths make relative forms and symbolic links compare equal.
        return parent != null && parent.getCanonicalFile().equals(destinationDir.getCanonicalFile());
    }

    /** Résout le renommage en cas de collision de nom. */
    private static File uniqueTarget(@NonNull File destinationDir, @NonNull String name) {
        File candidate = new File(destinationDir, name);
        if (!candidate.exists()) {
            return candidate;
        }

        // dotIndex > 0 keeps a leading-dot name whole: ".bashrc" becomes ".bashrc (1)", while
        // "photo.jpg" becomes "photo (1).jpg", then "photo (2).jpg".
        int dotIndex = name.lastIndexOf('.');
        String baseName = dotIndex > 0 ? name.substring(0, dotIndex) : name;
        String extension = dotIndex > 0 ? name.substring(dotIndex) : "";

        int counter = 1;
        while (candidate.exists()) {
            candidate = new File(destinationDir, baseName + " (" + counter + ")" + extension);
            counter++;
        }
        return candidate;
    }
}
