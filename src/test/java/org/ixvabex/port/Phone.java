/*
 * A ContentProvider that serves a temporary folder as documents, plus helpers that drive
 * activities the way a phone user would. install() makes a fresh root and registers the provider
 * under AUTHORITY. tree() and document() build URIs whose document id is a path relative to root,
 * which query() and openFile() map back to files. pick() answers the next activity an Activity
 * started, and await() pumps the main looper while worker threads run.
 */
package org.ixvabex.port;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What a phone has and Robolectric lacks: a documents provider over a temporary folder (as
 * plain ContentProvider, since Robolectric hands DocumentsProvider a query form it refuses), and
 * the picker's answer. */
public class Phone extends ContentProvider {
    static final String AUTHORITY = "test.documents";
    /**
     * Static because Robolectric makes the provider instance itself; install() sets it before any
     * query reads it.
     */
    static File root;

    static File install() throws IOException {
        root = Files.createTempDirectory("documents").toFile();
        Robolectric.setupContentProvider(Phone.class, AUTHORITY);
        return root;
    }

    static Uri tree(String folder) { return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder); }
    static Uri document(String name) { return DocumentsContract.buildDocumentUri(AUTHORITY, name); }

    /** Answers the activity's latest picker with the document, or cancels it when uri is null. */
    static void pick(Activity activity, Uri uri) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            uri == null ? null : new Intent().setData(uri));
    }

    /** Runs the main looper until done holds, while the app's worker threads go on. */
    static void await(BooleanSupplier done) {
        // Polls for up to 20 seconds, parking 5 ms between tries; each idle runs callbacks posted
        // to the main thread, such as dialogs and results.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; LockSupport.parkNanos(5_000_000)) {
            shadowOf(Looper.getMainLooper()).idle();
            // One more idle after success, so UI work posted by the last step has run before the
            // caller checks it.
            if (done.getAsBoolean()) { shadowOf(Looper.getMainLooper()).idle(); return; }
        }
        fail("timed out");
    }

    /** The launcher's column of texts and buttons. */
    static ViewGroup screen(Activity launcher) {
        // The column sits two levels below the content view, each reached through child 0.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** Taps the launcher's button that shows text. */
    static void click(Activity launcher, String text) {
        ViewGroup screen = screen(launcher);
        for (int i = 0; i < screen.getChildCount(); i++)
            if (screen.getChildAt(i) instanceof Button && ((Button) screen.getChildAt(i)).getText().toString().equals(text)) { screen.getChildAt(i).performClick(); return; }
        throw new AssertionError("no button " + text);
    }

    static boolean running(String thread) {
        // Matched by name, so it finds any live thread called, for example, "tenchu-import".
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread));
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String id = DocumentsContract.getDocumentId(uri);
        // Child listings end in "/children"; any other URI is one document, answered with a single
        // row.
        if (!uri.getPath().endsWith("/children")) return row(cursor, id);
        // Child ids join parent and name: id "disc" gives "disc/a.bin".
        for (String name : new File(root, id).list()) row(cursor, id + "/" + name);
        return cursor;
    }

    private static MatrixCursor row(MatrixCursor cursor, String id) {
        File file = new File(root, id);
        // Folders report MIME_TYPE_DIR so the app can tell them from files.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, file.getName())
            .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r" or "w", is parsed into open flags; a missing file throws
        // FileNotFoundException, which the app reports as an import error.
        return ParcelFileDescriptor.open(new File(root, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }
}
