/*
 * Drives MainActivity end to end under Robolectric on a small storage tree: a root holding two
 * folders and a 1536-byte notes.txt, with an image and an empty subfolder under Photos. The
 * helpers read the RecyclerView's rows as "name | details" strings, find a row by name, long-press
 * it and pick an action by position, confirm the latest dialog and check whether paste is visible
 * in the action bar. Most helpers drain the main looper first, because clicks, menu invalidation
 * and dialog callbacks post work there. The tests cover browsing and going back, unreadable
 * folders, copy, cut and paste, renaming, deleting, failure toasts, and choosing and forgetting an
 * app per MIME type.
 */
package com.torberen.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private File root;

    @Before
    public void makeStorage() throws IOException {
        root = Environment.getExternalStorageDirectory();
        // Robolectric ne déclare aucun volume, que lit Environment.isExternalStorageManager().
        ShadowEnvironment.addExternalDir(root.getName());
        new File(root, "Photos/2024").mkdirs();
        new File(root, "Archives").mkdirs();
        // 1536 bytes is 1.5 × 1024, which the rows show as 1.5 Ko.
        write(new File(root, "notes.txt"), 1536);
        write(new File(root, "Photos/chat.jpg"), 10);
    }

    static void write(File file, int size) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    static MainActivity start() {
        // setup runs create, start and resume, so onResume has already filled the list.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Les lignes affichées, chacune « nom | détails ». */
    static List<String> rows(MainActivity activity) {
        // Idling the main looper lets RecyclerView lay out rows after an adapter change. Only
        // attached child views are read, which is enough while every row fits on screen.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.details)).getText());
        }
        return rows;
    }

    static View row(MainActivity activity, String name) {
        List<String> rows = rows(activity);
        RecyclerView list = activity.findViewById(R.id.list);
        for (int i = 0; i < rows.size(); i++) {
            // Matching the name plus the separator keeps a short name from matching the start of a
            // longer one. Row i comes from child i, so the index can be returned directly.
            if (rows.get(i).startsWith(name + " | ")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " absent de " + rows);
    }

    /** Appui long sur la ligne, puis l'action n° index de la liste. */
    static void longPress(MainActivity activity, String name, int index) {
        row(activity, name).performLongClick();
        // The index counts only the items shown, so folders have no open-with entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Vrai quand « Coller » paraît dans la barre d'action. */
    static boolean pasteShown(MainActivity activity) {
        // Menu invalidation is posted, so queued tasks run before the window is searched for the
        // paste label.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView()
                .findViewsWithText(found, "Coller", View.FIND_VIEWS_WITH_TEXT);
        // The item can exist but be hidden, so visibility is checked as well.
        return !found.isEmpty() && found.get(0).isShown();
    }

    @Test
    public void browsesFoldersFromTheStorageRoot() {
        Application app = RuntimeEnvironment.getApplication();
        // Denying the all-files app op makes isExternalStorageManager return false, so onCreate
        // should open the access settings screen first.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid,
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MainActivity activity = start();
        Intent access = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, access.getAction());

        assertEquals(root.getPath(), activity.getTitle().toString());
        List<String> rows = rows(activity);
        assertEquals(3, rows.size());
        assertEquals("Archives | Dossier", rows.get(0));
        assertEquals("Photos | Dossier", rows.get(1));
        // Only the start is checked; the details text goes on after the size.
        assertTrue(rows.get(2), rows.get(2).startsWith("notes.txt | 1.5 Ko · "));

        row(activity, "Photos").performClick();
        assertEquals(new File(root, "Photos").getPath(), activity.getTitle().toString());
        assertEquals("2024 | Dossier", rows(activity).get(0));
        assertTrue(rows(activity).get(1).startsWith("chat.jpg | 10 o · "));

        activity.onBackPressed();
        assertEquals(root.getPath(), activity.getTitle().toString());
        assertEquals(3, rows(activity).size());
        // At root, back falls through to the default behaviour and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFolderThatCannotBeReadShowsAnEmptyList() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        row(controller.get(), "Archives").performClick();
        // The folder is removed after entering it, so on resume listFiles returns null and no rows
        // remain.
        new File(root, "Archives").delete();
        controller.pause().resume();
        assertEquals(0, rows(controller.get()).size());
    }

    @Test
    public void copiesAFileAndPastesItTwice() {
        MainActivity activity = start();
        assertFalse(pasteShown(activity));
        longPress(activity, "notes.txt", 0);
        assertTrue(pasteShown(activity));

        row(activity, "Archives").performClick();
        shadowOf(activity).clickMenuItem(R.id.paste);
        // Pasting a copy twice keeps the clipboard. The second paste finds notes.txt taken and
        // writes notes (1).txt, which sorts first because a space comes before the dot.
        shadowOf(activity).clickMenuItem(R.id.paste);
        assertEquals(2, rows(activity).size());
        assertTrue(rows(activity).get(0).startsWith("notes (1).txt | 1.5 Ko"));
        assertTrue(rows(activity).get(1).startsWith("notes.txt | 1.5 Ko"));
        assertTrue(new File(root, "notes.txt").isFile());
        assertTrue(pasteShown(activity));
    }

    @Test
    public void cutsAndPastesAFolderWithItsContent() {
        MainActivity activity = start();
        // Action 1 is cut; the whole tree moves into Archives, and the clipboard is emptied so
        // paste disappears.
        longPress(activity, "Photos", 1);
        row(activity, "Archives").performClick();
        shadowOf(activity).clickMenuItem(R.id.paste);

        assertEquals("Photos | Dossier", rows(activity).get(0));
        assertTrue(new File(root, "Archives/Photos/chat.jpg").isFile());
        assertTrue(new File(root, "Archives/Photos/2024").isDirectory());
        assertFalse(new File(root, "Photos").exists());
        assertFalse(pasteShown(activity));
    }

    @Test
    public void renamesAFileUnlessTheNameIsEmpty() {
        MainActivity activity = start();
        longPress(activity, "notes.txt", 2);
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("notes.txt", input.getText().toString());
        input.setText("todo.txt");
        confirm();
        assertTrue(rows(activity).get(2).startsWith("todo.txt | "));

        longPress(activity, "todo.txt", 2);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("");
        confirm();
        assertTrue(rows(activity).get(2).startsWith("todo.txt | "));
    }

    @Test
    public void deletesAFolderThatHoldsFilesAfterConfirmation() {
        MainActivity activity = start();
        longPress(activity, "Photos", 3);
        assertEquals("Supprimer « Photos » ?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertFalse(new File(root, "Photos").exists());
        assertEquals(2, rows(activity).size());
    }

    @Test
    public void aFailedOperationIsShownAndTheAppGoesOn() {
        MainActivity activity = start();
        longPress(activity, "notes.txt", 2);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView())
                .setText("absent/notes.txt");
        confirm();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossible de renommer"));
        assertEquals(3, rows(activity).size());
    }

    static void registerViewer(String packageName, String label) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        // Each fake app exposes one activity whose filter accepts ACTION_VIEW for text/plain, so
        // it matches notes.txt but not the image.
        pm.addActivityIfNotPresent(viewer).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(viewer, filter);
    }

    // FileProvider garde en mémoire, pour tout le processus, le dossier de stockage qu'il a vu
    // en premier : un seul test l'appelle.
    @Test
    public void opensAFileWithTheAppChosenOnceForItsType() throws Exception {
        registerViewer("org.exemple.lecteur", "Lecteur");
        registerViewer("org.exemple.editeur", "Éditeur");
        MainActivity activity = start();

        row(activity, "Photos").performClick();
        // No viewer handles image/jpeg, so a toast appears and no activity starts.
        row(activity, "chat.jpg").performClick();
        assertEquals("Aucune application ne peut ouvrir ce fichier",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();

        // A second store on the same context writes an image association, which is checked below
        // to confirm that forgetting clears other types too.
        AppAssociationStore store = new AppAssociationStore(activity);
        store.setPreferredApp("image/jpeg", "org.exemple.galerie");

        row(activity, "notes.txt").performClick();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<CharSequence> labels = Arrays.asList(chooser.getItems());
        assertEquals(2, labels.size());
        assertTrue(labels.contains("Lecteur") && labels.contains("Éditeur"));
        // Picking from the chooser both starts the viewer and saves it for text/plain.
        chooser.clickOnItem(labels.indexOf("Lecteur"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("org.exemple.lecteur", view.getPackage());
        assertEquals("content", view.getData().getScheme());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The second open skips the chooser and goes straight to the saved package.
        row(activity, "notes.txt").performClick();
        assertEquals("org.exemple.lecteur", shadowOf(activity).getNextStartedActivity().getPackage());

        // Action 4 is open-with: it drops the saved app for this type and shows the chooser again,
        // where the other viewer is picked.
        longPress(activity, "notes.txt", 4);
        chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        chooser.clickOnItem(Arrays.asList(chooser.getItems()).indexOf("Éditeur"));
        assertEquals("org.exemple.editeur", shadowOf(activity).getNextStartedActivity().getPackage());

        shadowOf(activity).clickMenuItem(R.id.forget_apps);
        assertNull(store.getPreferredApp("text/plain"));
        assertNull(store.getPreferredApp("image/jpeg"));
        // After forgetting, opening shows the chooser again, so nothing starts until an app is
        // picked.
        row(activity, "notes.txt").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
