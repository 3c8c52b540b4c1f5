/*
 * Unit tests for FileOperations run in a folder that JUnit's TemporaryFolder rule creates for each
 * test and deletes afterwards. They pin down four behaviours: moving a file into its own folder
 * changes nothing, and a taken name gets a numbered suffix before the extension. Copying or moving
 * a folder into itself or into a subfolder throws and leaves the tree unchanged, and operations on
 * a missing file throw IOException.
 */
package com.torberen.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class FileOperationsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * File.list gives no defined order, so names are sorted before being compared with the
     * expected arrays.
     */
    private String[] names(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void moveIntoTheFolderThatHoldsTheSourceDoesNothing() throws IOException {
        File file = tmp.newFile("a.txt");
        FileOperations.copyOrMove(file, tmp.getRoot(), FileOperations.ClipboardMode.MOVE);
        assertArrayEquals(new String[]{"a.txt"}, names(tmp.getRoot()));
    }

    @Test
    public void takenNamesGetASuffixBeforeTheExtension() throws IOException {
        File file = tmp.newFile("a.txt");
        // Renaming to the file's own name counts as a clash, so a.txt becomes a (1).txt.
        FileOperations.rename(file, "a.txt");
        assertArrayEquals(new String[]{"a (1).txt"}, names(tmp.getRoot()));

        // A leading dot is not treated as an extension, so the suffix goes at the end, giving
        // .bashrc (1).
        File dotFile = tmp.newFile(".bashrc");
        File other = tmp.newFolder("other");
        FileOperations.copyOrMove(dotFile, other, FileOperations.ClipboardMode.COPY);
        FileOperations.copyOrMove(dotFile, other, FileOperations.ClipboardMode.COPY);
        assertArrayEquals(new String[]{".bashrc", ".bashrc (1)"}, names(other));
    }

    @Test
    public void copyOrMoveIntoItselfThrowsAndChangesNothing() throws IOException {
        File dir = tmp.newFolder("dir");
        File sub = new File(dir, "sub");
        sub.mkdir();
        for (FileOperations.ClipboardMode mode : FileOperations.ClipboardMode.values()) {
            assertThrows(IOException.class, () -> FileOperations.copyOrMove(dir, dir, mode));
            assertThrows(IOException.class, () -> FileOperations.copyOrMove(dir, sub, mode));
            // Checked after each mode, so a partial copy left by either mode would show up as an
            // extra entry.
            assertArrayEquals(new String[]{"sub"}, names(dir));
            assertArrayEquals(new String[0], names(sub));
        }
    }

    @Test
    public void failuresThrowIOException() {
        File missing = new File(tmp.getRoot(), "absent");
        assertThrows(IOException.class, () -> FileOperations.deleteRecursive(missing));
        assertThrows(IOException.class, () -> FileOperations.rename(missing, "b"));
    }
}
