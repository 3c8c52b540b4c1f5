/*
 * Browses shared storage one folder at a time, starting at the storage root, and lets the user
 * open, copy, cut, paste, rename or delete entries. currentDir is the only navigation state: item
 * clicks descend into it, back climbs toward root, and showFiles re-reads it on every resume and
 * after each file operation. A long press picks an action. Copy and cut park the file in clipboard
 * and clipboardMode until the paste menu item uses them, while paste, rename and delete go through
 * runTask, which turns an IOException into a toast. openFile launches the app remembered for the
 * file's MIME type, or asks once and records the choice in the association store.
 */
package com.torberen.filemanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Liste les fichiers du dossier courant, à partir de la racine du stockage.
 */
public class MainActivity extends Activity implements FileAdapter.OnItemClickListener {

    /**
     * Lets file operations throw IOException as a lambda, so runTask can report every failure in
     * one place.
     */
    private interface FileTask {
        void run() throws IOException;
    }

    /**
     * Fixed top of navigation; onBackPressed compares currentDir with it to decide between leaving
     * the activity and climbing one level.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private File currentDir = root;
    private FileAdapter adapter;
    private AppAssociationStore associations;

    /** Fichier copié ou coupé, en attente d'être collé. */
    private File clipboard;
    /**
     * Set together with clipboard in the long-press handler, COPY for action 0 and MOVE for action
     * 1; paste reads it to decide whether the clipboard survives.
     */
    private FileOperations.ClipboardMode clipboardMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FileAdapter(this);
        list.setAdapter(adapter);
        associations = new AppAssociationStore(this);

        // From Android 11 (API 30), broad file access needs the all-files permission, which is
        // granted only from its settings screen, so that screen is opened for this package; older
        // versions request the runtime storage permissions instead. The list is not filled here;
        // onResume does it when the user returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading again on every resume picks up changes made while the activity was hidden, such
        // as access just granted in settings.
        showFiles();
    }

    /** Affiche le dossier courant : les dossiers d'abord, puis par nom. */
    private void showFiles() {
        setTitle(currentDir.getPath());
        // listFiles returns null rather than throwing when the folder cannot be read or no longer
        // exists; the tests expect that case to show no rows.
        File[] entries = currentDir.listFiles();
        if (entries == null) {
            adapter.setFiles(null);
            return;
        }
        // The first key is !isDirectory, and false sorts before true, so folders come first; ties
        // compare names ignoring case, giving Archives, Photos, then notes.txt.
        Arrays.sort(entries, Comparator.comparing((File f) -> !f.isDirectory())
                .thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        adapter.setFiles(Arrays.asList(entries));
    }

    @Override
    public void onItemClick(File file) {
        // Folders replace currentDir in place with no back stack; going back relies on
        // getParentFile.
        if (file.isDirectory()) {
            currentDir = file;
            showFiles();
        } else {
            openFile(file);
        }
    }

    @Override
    public void onItemLongClick(File file) {
        // The switch maps positions 0 and 1 to copy and cut, 2 to rename, 3 to delete, and any
        // later position to open-with. Dropping the last entry for folders hides open-with from
        // them.
        String[] actions = getResources().getStringArray(R.array.file_actions);
        // « Ouvrir avec… », en dernier, ne vaut que pour un fichier.
        String[] shown = file.isDirectory() ? Arrays.copyOf(actions, actions.length - 1) : actions;
        new AlertDialog.Builder(this)
                .setTitle(file.getName())
                .setItems(shown, (dialog, which) -> {
                    switch (which) {
                        case 0:
                        case 1:
                            // Only the reference is kept, and nothing is written until paste.
                            // invalidateOptionsMenu re-runs onPrepareOptionsMenu so the paste item
                            // appears.
                            clipboard = file;
                            clipboardMode = which == 0
                                    ? FileOperations.ClipboardMode.COPY
                                    : FileOperations.ClipboardMode.MOVE;
                            invalidateOptionsMenu();
                            break;
                        case 2:
                            // The chosen entry's label doubles as the rename dialog's title.
                            askNewName(file, shown[which]);
                            break;
                        case 3:
                            // Deleting waits for a second confirmation whose message includes the
                            // file name.
                            new AlertDialog.Builder(this)
                                    .setMessage(getString(R.string.confirm_delete, file.getName()))
                                    .setPositiveButton(android.R.string.ok, (d, w) ->
                                            runTask(() -> FileOperations.deleteRecursive(file)))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                            break;
                        default:
                            // Forgetting the stored app for this type first makes openFile skip
                            // the remembered package and show the chooser.
                            associations.clearPreferredApp(MimeUtils.getMimeType(file));
                            openFile(file);
                    }
                })
                .show();
    }

    private void askNewName(File file, String title) {
        EditText input = new EditText(this);
        input.setText(file.getName());
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String newName = input.getText().toString();
                    // An empty name is dropped without a toast and without refreshing the list.
                    if (!newName.isEmpty()) {
                        runTask(() -> FileOperations.rename(file, newName));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Lance l'opération, signale son échec éventuel, puis relit la liste. */
    private void runTask(FileTask task) {
        try {
            // showFiles runs after success or failure, so the list reflects whatever the operation
            // left on disk.
            task.run();
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        showFiles();
    }

    /** Ouvre le fichier avec l'application retenue pour son type, sinon la fait choisir. */
    private void openFile(File file) {
        String mime = MimeUtils.getMimeType(file);
        // The other app receives a content URI from the FileProvider registered under this
        // package's authority, plus a read grant, instead of a raw path.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A remembered package skips both the query and the chooser, and the intent is pinned to
        // it.
        String preferred = associations.getPreferredApp(mime);
        if (preferred != null) {
            startActivity(intent.setPackage(preferred));
            return;
        }
        PackageManager pm = getPackageManager();
        // Only activities declaring a view filter for this MIME type are listed; if there are
        // none, a toast appears and nothing starts.
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        if (apps.isEmpty()) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show();
            return;
        }
        List<CharSequence> labels = new ArrayList<>();
        for (ResolveInfo app : apps) {
            labels.add(app.loadLabel(pm));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.open_with)
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
                    // which indexes labels, built in the same order as apps, so it selects the
                    // matching package. Saving it before launch sends the next open of this type
                    // straight there.
                    String packageName = apps.get(which).activityInfo.packageName;
                    associations.setPreferredApp(mime, packageName);
                    startActivity(intent.setPackage(packageName));
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Paste shows only while a file is held; each invalidateOptionsMenu call re-runs this
        // check.
        menu.findItem(R.id.paste).setVisible(clipboard != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.paste) {
            // A copy keeps the clipboard, so the same file can be pasted again; twice into one
            // folder gives notes.txt and notes (1).txt. A move clears it and hides the item.
            runTask(() -> FileOperations.copyOrMove(clipboard, currentDir, clipboardMode));
            if (clipboardMode == FileOperations.ClipboardMode.MOVE) {
                clipboard = null;
                invalidateOptionsMenu();
            }
            return true;
        }
        if (item.getItemId() == R.id.forget_apps) {
            // Forgets every saved type-to-app choice, so each type goes back to the chooser.
            associations.clearAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // At the storage root, back leaves the activity; anywhere else it climbs one level and
        // redraws.
        if (currentDir.equals(root)) {
            super.onBackPressed();
        } else {
            currentDir = currentDir.getParentFile();
            showFiles();
        }
    }
}
