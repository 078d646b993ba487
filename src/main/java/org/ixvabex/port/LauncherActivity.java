/*
 * Runs a launcher screen that copies a user's disc and optional artwork archives into app storage,
 * then starts GameActivity. Each button opens a picker with its own request code, and
 * onActivityResult sends the chosen item to work, which runs the import on a background thread.
 * While that runs, the busy flag blocks every button and onResume refresh. Disc imports stage
 * files in a timestamped folder, let native code check and install them, and record the result in
 * small text files under getFilesDir. refresh and Play read those files.
 */
package org.ixvabex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public final class LauncherActivity extends Activity {
    /**
     * Null means the native library loaded. Otherwise it holds the LinkageError text. Play,
     * refresh and work check it before doing anything, so a failed load shows a message instead of
     * crashing on a native call.
     */
    private static final String LIBRARY_ERROR;
    static { String error = null; try { System.loadLibrary("tenchu_pc"); } catch (LinkageError e) { error = e.toString(); } LIBRARY_ERROR = error; }

    private LinearLayout content;
    private TextView status;
    /**
     * Set only on the UI thread by work, and cleared when the job reports back. While true, button
     * clicks do nothing and onResume skips refresh, so the import progress text is not
     * overwritten.
     */
    private boolean busy;
    /**
     * Like Runnable but allowed to throw, so work can turn any checked exception into the failure
     * dialog.
     */
    private interface Job { void run() throws Exception; }
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to pick the import path
     * and to learn whether the second-game flag applies.
     */
    private static final int DISC = 10, ARTWORK = 11, TENCHU2 = 12, TENCHU2_ARTWORK = 13, DISC_ARCHIVE = 14, TENCHU2_ARCHIVE = 15;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        setContentView(scroll);

        label("Tenchu: Shinobi Gaisen", 26);
        label("Native Android port · bring your own Shinobi Gaisen disc (SLPS-019.01). No game assets are included.", 16);
        status = label("", 16);
        button("Play", () -> {
            if (LIBRARY_ERROR != null) status.setText("Cannot load the game: " + LIBRARY_ERROR);
            else if (!new File(getFilesDir(), "disc-path.txt").isFile()) status.setText("Import your disc folder first.");
            else startActivity(new Intent(this, GameActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        });
        button("Import game disc…", () -> chooseDisc(false));
        button("Import HD artwork (.tar.zst)…", () -> startActivityForResult(
            new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), ARTWORK));
        button("Graphics compatibility…", this::graphicsBackend);
        button("Copy startup/crash report", () -> StartupReport.copy(this, LIBRARY_ERROR));
        button("Import Tenchu 2 disc…", () -> chooseDisc(true));
        button("Import Tenchu 2 HD artwork (.tar.zst)…", () -> startActivityForResult(
            new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), TENCHU2_ARTWORK));
        label("Touch: hold Move and tap actions with another finger. Settings opens the F1 menu. Pause and Back are always on screen. Camera-relative controls add a right camera stick. Importing copies files into this app; your originals are unchanged.", 16);
        refresh();
        // When started with the import-tenchu2 extra, the picker opens at once. The state check
        // keeps it from opening again after the activity is recreated. Cancelling, failing to
        // pick, or succeeding then finishes the activity.
        if (state == null && getIntent().getBooleanExtra("import-tenchu2", false)) chooseDisc(true);
    }
    private void chooseDisc(boolean tenchu2) {
        new AlertDialog.Builder(this)
            .setTitle(tenchu2 ? "Import Tenchu 2 (Europe or Japan)" : "Import Shinobi Gaisen")
            .setItems(new String[] { "CUE/BIN folder", "ZIP or TAR archive (gz/xz/zst supported)" }, (dialog, which) -> {
                // The first item picks a folder tree, which goes to importDisc. The second picks a
                // single archive file, which goes to importDiscArchive.
                if (which == 0) {
                    status.setText("Choose a subfolder containing one CUE and its BIN files.");
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), tenchu2 ? TENCHU2 : DISC);
                } else {
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), tenchu2 ? TENCHU2_ARCHIVE : DISC_ARCHIVE);
                }
            })
            .setOnCancelListener(dialog -> { if (getIntent().getBooleanExtra("import-tenchu2", false)) finish(); })
            .show();
    }
    /**
     * Calls refresh so the status reflects files that may have changed while the activity was in
     * the background.
     */
    @Override public void onResume() { super.onResume(); if (!busy) refresh(); }
    /**
     * Builds the status line from which files exist: the disc-path.txt record and the two
     * installed artwork archive names.
     */
    private void refresh() { if (LIBRARY_ERROR != null) status.setText("Cannot load the game: " + LIBRARY_ERROR); else status.setText(new File(getFilesDir(), "disc-path.txt").isFile()
        ? "Disc imported. " + (new File(getFilesDir(), "tenchu-hd.tar.zst").isFile() ? "HD artwork installed." : "Original artwork; HD pack is optional.")
            + (new File(getFilesDir(), "tenchu2-hd.tar.zst").isFile() ? " Tenchu 2 HD artwork installed." : "")
        : "No disc imported yet."); }

    /** Saves the graphics backend used from the next game start. */
    private void graphicsBackend() {
        File file = new File(getFilesDir(), "graphics-backend.txt");
        String current = "auto";
        String[] values = { "auto", "vulkan", "opengl" };
        try { if (file.isFile()) current = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim(); }
        catch (IOException error) { status.setText(error.toString()); }
        // Trimmed file text that is not one of the three values gives indexOf -1, which is clamped
        // to 0. For example, a file containing "metal" shows "Automatic" as selected.
        int selected = Math.max(0, Arrays.asList(values).indexOf(current));
        new AlertDialog.Builder(this).setTitle("Graphics backend — next game start")
            .setSingleChoiceItems(new String[] { "Automatic (default)", "Vulkan", "OpenGL ES (compatibility)" }, selected,
                (dialog, which) -> {
                    // The dialog index lines up with values, so choice 2 writes "opengl". The
                    // choice is only read from the file at the next game start.
                    try { Files.write(file.toPath(), values[which].getBytes(StandardCharsets.UTF_8)); status.setText("Backend saved. Close and reopen the game to apply. OpenGL ES can help with older Vulkan drivers; some advanced effects are limited."); }
                    catch (IOException error) { status.setText(error.toString()); }
                    dialog.dismiss();
                })
            .setNegativeButton("Cancel", null).show();
    }
    /**
     * Converts dp to pixels and rounds. At density 2.0, dp(24) gives 48 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView label(String text, int size) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setPadding(0, dp(6), 0, dp(6)); content.addView(view); return view; }
    /**
     * Every button is wrapped in the busy check, so no action starts while an import thread is
     * running.
     */
    private void button(String text, Runnable action) { Button button = new Button(this); button.setText(text); button.setOnClickListener(view -> { if (!busy) action.run(); }); content.addView(button); }

    /**
     * Shows progress, runs job off the UI thread, then reports back on the UI thread. On success
     * in import-tenchu2 mode it returns RESULT_OK and finishes. On failure it shows the message
     * with a copy-to-clipboard option.
     */
    private void work(Job job) {
        if (LIBRARY_ERROR != null) { status.setText("Cannot load the game: " + LIBRARY_ERROR); return; }
        busy = true; status.setText("Importing… Keep this screen open. Large files can take a little while.");
        new Thread(() -> {
            String error = null; try { job.run(); } catch (Exception exception) {
                Log.e("TenchuImport", "Import failed", exception);
                // Prefers the exception message, since most thrown IOExceptions carry user-facing
                // text, and falls back to toString when the message is null.
                error = exception.getMessage() != null ? exception.getMessage() : exception.toString();
            }
            final String finalError = error;
            runOnUiThread(() -> {
                busy = false; if (finalError == null) { refresh(); if (getIntent().getBooleanExtra("import-tenchu2", false)) { setResult(RESULT_OK); finish(); } }
                else new AlertDialog.Builder(this).setTitle("Import failed").setMessage(finalError)
                    .setNeutralButton("Copy error", (dialog, which) -> getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("Tenchu import error", finalError)))
                    .setPositiveButton("OK", null).setOnDismissListener(dialog -> refresh()).show(); });
        }, "tenchu-import").start();
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or empty result does nothing, except that a second-game request in
        // import-tenchu2 mode closes the activity.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            if ((request == TENCHU2 || request == TENCHU2_ARCHIVE) && getIntent().getBooleanExtra("import-tenchu2", false)) finish();
            return;
        }
        Uri uri = data.getData();
        if (request == DISC || request == TENCHU2) work(() -> importDisc(uri, request == TENCHU2));
        if (request == DISC_ARCHIVE || request == TENCHU2_ARCHIVE) work(() -> importDiscArchive(uri, request == TENCHU2_ARCHIVE));
        else if (request == ARTWORK || request == TENCHU2_ARTWORK) work(() -> {
            // The artwork is copied to a fixed temporary name, capped at 512 MiB (512 << 20).
            // Native prepareArtwork returns null on success or an error string, which becomes an
            // IOException. Only then is the file moved to its final name. The finally clause
            // removes the temporary file on failure, and after a move there is nothing left to
            // delete.
            File temp = new File(getFilesDir(), "artwork-import.tar.zst");
            try {
                copy(uri, temp, 512L << 20); runOnUiThread(() -> status.setText("Checking and unpacking artwork…"));
                String error = prepareArtwork(getFilesDir().getAbsolutePath(), temp.getAbsolutePath());
                if (error != null) throw new IOException(error);
                Files.move(temp.toPath(), new File(getFilesDir(), request == TENCHU2_ARTWORK ? "tenchu2-hd.tar.zst" : "tenchu-hd.tar.zst").toPath(), StandardCopyOption.REPLACE_EXISTING); }
            finally { temp.delete(); }
        });
    }

    private void importDisc(Uri tree, boolean tenchu2) throws Exception {
        // Lists the direct children of the chosen tree. Subfolders are skipped, so the CUE and BIN
        // files must sit at the top level of that folder.
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        Map<String, Uri> files = new LinkedHashMap<>();
        String cueName = null;
        try (Cursor cursor = getContentResolver().query(children,
            new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null)) {
            if (cursor == null) throw new IOException("Cannot read this folder");
            while (cursor.moveToNext()) {
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) continue;
                String name = cursor.getString(1), lower = name.toLowerCase(Locale.ROOT);
                // Names with separators or equal to ".." are skipped, because each name later
                // becomes a file path inside the staging folder.
                if (name.contains("/") || name.contains("\\") || name.equals("..")) continue;
                // Exactly one CUE is allowed. A second one fails at once, and no CUE fails after
                // the loop.
                if (lower.endsWith(".cue")) { if (cueName != null) throw new IOException("Choose a folder containing just one CUE file and its BIN files."); cueName = name; }
                if (files.put(name, DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0))) != null) throw new IOException("This folder contains duplicate filenames: " + name);
            }
        }
        if (cueName == null) throw new IOException("No .cue found. Place the CUE and BIN files together in a folder, then select that folder.");
        // Each import gets a fresh folder named with a prefix and the current millisecond.
        // installDisc later deletes the previous folder with the same prefix.
        File prepared = new File(getFilesDir(), (tenchu2 ? "tenchu2-disc-" : "disc-") + System.currentTimeMillis());
        if (!prepared.mkdir()) throw new IOException("Cannot create disc directory");
        try {
            // The CUE is copied first with a 1 MiB cap, so native discFiles can read its track
            // list from a real path.
            File staged = new File(prepared, cueName); long imported = copy(files.remove(cueName), staged, 1L << 20);
            Map<String, Uri> selected = new LinkedHashMap<>();
            String[] tracks = discFiles(staged.getAbsolutePath());
            for (String track : tracks) {
                if (track.contains("/") || track.contains("\\") || track.equals("..") || track.equals(cueName))
                    throw new IOException("CUE track names must be filenames in this folder: " + track);
                // Exact filename matches are claimed first. Removing them from files means a
                // looser match or a manual choice can never reuse the same BIN.
                if (files.containsKey(track)) selected.put(track, files.remove(track));
            }
            // Remaining tracks try matchingFile, then ask the user. chooseTrack throws if no files
            // are left or the dialog is cancelled.
            for (String track : tracks) if (!selected.containsKey(track)) {
                String match = matchingFile(track, files.keySet());
                if (match == null) match = chooseTrack(track, files.keySet());
                selected.put(track, files.remove(match));
            }
            for (Map.Entry<String, Uri> entry : selected.entrySet()) {
                final String name = entry.getKey(); runOnUiThread(() -> status.setText("Importing " + name + "…"));
                // The limit passed is whatever remains of a 1 GiB total for all copied files. For
                // example, with 700 MiB already imported, the next file may be at most 324 MiB.
                imported += copy(entry.getValue(), new File(prepared, name), (1L << 30) - imported);
            }
            runOnUiThread(() -> status.setText("Checking the disc version and game files…")); installDisc(staged, tenchu2);
        } catch (Throwable error) { remove(prepared); throw error; }
    }

    /** Copies the chosen archive into a temporary folder, then lets native code unpack and check it. */
    private void importDiscArchive(Uri archive, boolean tenchu2) throws Exception {
        // The display name becomes a filename inside the import folder, so it must be present and
        // free of separators and "..".
        String displayName = null;
        try (Cursor cursor = getContentResolver().query(archive, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) displayName = cursor.getString(0);
        }
        if (displayName == null || displayName.contains("/") || displayName.contains("\\") || displayName.equals(".."))
            throw new IOException("Cannot read the archive filename");
        String lower = displayName.toLowerCase(Locale.ROOT);
        // The check is by name only. An unsupported suffix fails before any copying, and the
        // contents are left to native code.
        if (!lower.endsWith(".zip") && !lower.endsWith(".tar") && !lower.endsWith(".tar.gz") && !lower.endsWith(".tgz")
                && !lower.endsWith(".tar.xz") && !lower.endsWith(".txz") && !lower.endsWith(".tar.zst") && !lower.endsWith(".tzst"))
            throw new IOException("Choose a ZIP, TAR, TAR.GZ, TAR.XZ or TAR.ZST archive");
        File importDir = new File(getFilesDir(), "disc-import-" + System.currentTimeMillis());
        if (!importDir.mkdir()) throw new IOException("Cannot create import directory");
        try {
            // The archive is copied with a 2 GiB cap. The import folder is deleted in finally even
            // on success, so the installed disc must live at the path prepareDisc returns.
            File disc = new File(importDir, displayName); copy(archive, disc, 2L << 30);
            runOnUiThread(() -> status.setText("Unpacking and checking disc…")); installDisc(disc, tenchu2);
        } finally { remove(importDir); }
    }

    private void installDisc(File cue, boolean tenchu2) throws Exception {
        // result[0] is the installed disc path and result[1] the key for its record file. For
        // example, key "disc-path" writes disc-path.txt, which Play and refresh check.
        String[] result = prepareDisc(getFilesDir().getAbsolutePath(), cue.getAbsolutePath(), tenchu2);
        File prepared = new File(result[0]), file = new File(getFilesDir(), result[1] + ".txt");
        // The old record is read before it is overwritten, so the folder it pointed to can be
        // found afterwards.
        String old = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        saveDiscPath(result[1], result[0]); if (tenchu2) saveDiscPath("tenchu2-path", result[0]);
        File parent = new File(old).getParentFile();
        // The old folder is deleted only if it sits directly in getFilesDir, has the matching
        // prefix, and differs from the new disc's folder. This keeps a re-import from deleting
        // itself or anything outside the app's disc folders.
        if (parent != null && getFilesDir().equals(parent.getParentFile())
            && parent.getName().startsWith(tenchu2 ? "tenchu2-disc-" : "disc-") && !parent.equals(prepared.getParentFile())) remove(parent);
    }

    /**
     * The path is written to a .tmp file and then moved over the .txt file, so a reader sees
     * either the old complete path or the new one.
     */
    private void saveDiscPath(String key, String path) throws IOException {
        File temporary = new File(getFilesDir(), key + ".tmp");
        Files.write(temporary.toPath(), path.getBytes(StandardCharsets.UTF_8));
        Files.move(temporary.toPath(), new File(getFilesDir(), key + ".txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // Case-insensitive match treating ',' and '_' alike; more than one match gives null.
    private static String matchingFile(String requested, Set<String> names) {
        // Commas become underscores before a case-insensitive compare. For example, "Track 1,
        // A.bin" matches "track 1_ a.BIN". A second match returns null, so the user chooses
        // instead.
        String folded = requested.replace(',', '_'), match = null;
        for (String name : names) {
            if (!folded.equalsIgnoreCase(name.replace(',', '_'))) continue;
            if (match != null) return null;
            match = name;
        }
        return match;
    }
    /**
     * Called from the import thread. It shows the list on the UI thread, and result.get blocks
     * until a choice, Cancel, or dismissal completes the future.
     */
    private String chooseTrack(String requested, Set<String> available) throws Exception {
        if (available.isEmpty()) throw new IOException("Missing BIN file:\n" + requested + "\n\nKeep the CUE and all its BIN tracks in one folder.");
        String[] choices = available.toArray(new String[0]); CompletableFuture<String> result = new CompletableFuture<>();
        runOnUiThread(() -> { TextView title = new TextView(this); title.setText("Choose the renamed BIN for:\n" + requested);
            title.setTextSize(18); title.setPadding(dp(24), dp(18), dp(24), dp(12));
            new AlertDialog.Builder(this).setCustomTitle(title)
                .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, choices), (dialog, which) -> result.complete(choices[which]))
                .setNegativeButton("Cancel", (dialog, which) -> result.complete(null))
                .setOnCancelListener(dialog -> result.complete(null)).show(); });
        String chosen = result.get(); if (chosen == null) throw new IOException("Disc import cancelled."); return chosen;
    }

    /**
     * Streams input into output and returns the byte count. The limit is checked before each
     * write, so an oversized source throws after at most one 256 KiB buffer past the cap. The
     * partial file is left for the caller's folder cleanup.
     */
    private long copy(Uri input, File output, long limit) throws IOException {
        long total = 0;
        try (InputStream in = getContentResolver().openInputStream(input); OutputStream out = new FileOutputStream(output)) {
            if (in == null) throw new IOException("Cannot open selected file");
            byte[] buffer = new byte[256 * 1024]; int read;
            while ((read = in.read(buffer)) != -1) {
                total += read; if (total > limit) throw new IOException("Selected files exceed the supported size");
                out.write(buffer, 0, read);
            }
        }
        return total;
    }
    /**
     * Deletes a tree depth-first. listFiles returns null for a plain file, so a file path is just
     * deleted. Failed deletes are ignored.
     */
    private static void remove(File path) {
        File[] children = path.listFiles();
        if (children != null) for (File child : children) if (child.isDirectory()) remove(child); else child.delete();
        path.delete();
    }
    /**
     * Returns null when the archive at archivePath is usable, or an error message otherwise.
     */
    private static native String prepareArtwork(String filesDir, String archivePath);
    /**
     * Returns the installed disc path and the record key that installDisc writes under
     * getFilesDir.
     */
    private static native String[] prepareDisc(String filesDir, String cuePath, boolean tenchu2) throws IOException;
    /**
     * Returns the track filenames referenced by the CUE, which importDisc checks against the
     * chosen folder.
     */
    private static native String[] discFiles(String cuePath) throws IOException;
}
