/*
 * Runs the game as a native activity and gives the native library UI helpers: a progress dialog, a
 * text-edit dialog that answers through submitText, clipboard copy, an error dialog and a file
 * request. Helper calls may come from any thread and each posts its work to the UI thread. A file
 * request sets requestKind and exportPath, opens a document picker or LauncherActivity, and
 * onActivityResult clears them. A single background thread then copies the data and reports the
 * outcome by moving a JSON response to file-response.json in the app files directory.
 */
package org.ixvabex.port;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class GameActivity extends NativeActivity {
    static {
        // Loading here binds back and submitText before any instance can call them.
        System.loadLibrary("tenchu_pc");
    }

    /**
     * Non-null only while the dialog is showing, so repeated active calls never stack dialogs and
     * an inactive call with nothing shown does nothing.
     */
    private AlertDialog graphicsDialog;
    /**
     * Non-null while a picker or launcher request is pending; fileRequest drops new requests until
     * onActivityResult clears it, so at most one is outstanding.
     */
    private String requestKind;
    /**
     * Source path inside app storage for an export, null for an import; it decides which way the
     * copy runs.
     */
    private String exportPath;
    // Copies run one at a time and in order, as they share the response and import files.
    private final ExecutorService documents = Executors.newSingleThreadExecutor(job -> new Thread(job, "tenchu-document"));

    private static native void back();
    private static native void submitText(boolean applied, String text);

    public void preparingGraphics(boolean active) {
        runOnUiThread(() -> {
            if (active && graphicsDialog == null && !isFinishing()) {
                graphicsDialog = new AlertDialog.Builder(this)
                    .setTitle("Preparing graphics")
                    .setMessage("Compiling effects for your GPU. This may take a moment.")
                    .setView(new ProgressBar(this))
                    .setCancelable(false)
                    .create();
                graphicsDialog.show();
            } else if (!active && graphicsDialog != null) {
                graphicsDialog.dismiss();
                graphicsDialog = null;
            }
        });
    }

    public void editText(String current) {
        runOnUiThread(() -> {
            EditText input = new EditText(this);
            input.setText(current);
            input.setSelectAllOnFocus(true);
            // Each way out reports once: Apply sends true with the text, while Cancel or a back or
            // outside cancel sends false with an empty string.
            AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Edit text")
                .setView(input)
                .setPositiveButton("Apply", (dialogInterface, which) ->
                    submitText(true, input.getText().toString()))
                .setNegativeButton("Cancel", (dialogInterface, which) -> submitText(false, ""))
                .setOnCancelListener(dialogInterface -> submitText(false, ""))
                .create();
            // Keeps the keyboard up and resizes the window so the field stays visible above it.
            dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.show();
            // Focusing after show triggers select-all-on-focus, so typing replaces the current
            // text.
            input.requestFocus();
        });
    }

    public void copyText(String text) {
        runOnUiThread(() -> {
            getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Tenchu", text));
        });
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the native side instead of the default finish.
        back();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ending the process means the next start loads the native library into a fresh process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) {
            // Reapplied on every focus gain, such as after a dialog closes, since the bars may
            // have come back.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public void showError(String message) {
        // Both ways out finish the activity, and onDestroy then ends the process.
        runOnUiThread(() -> new AlertDialog.Builder(this)
            .setTitle("Tenchu could not continue")
            .setMessage(message)
            .setPositiveButton("Return to launcher", (dialogInterface, which) -> finish())
            .setOnCancelListener(dialogInterface -> finish())
            .show());
    }

    // kind "tenchu2" asks the launcher for a path; other kinds open or create
    // a document. The result is written as a small JSON response under
    // app-private storage.
    public void fileRequest(String kind, String exportData, String exportName, boolean export) {
        runOnUiThread(() -> {
            if (requestKind != null) {
                return;
            }
            requestKind = kind;
            exportPath = export ? exportData : null;
            if (kind.equals("tenchu2")) {
                // Request code 21 marks a launcher path selection; 20 below marks a document pick.
                startActivityForResult(new Intent(this, LauncherActivity.class)
                    .putExtra("import-tenchu2", true), 21);
                return;
            }
            Intent intent = new Intent(export
                ? Intent.ACTION_CREATE_DOCUMENT
                : Intent.ACTION_OPEN_DOCUMENT)
                .setType("application/octet-stream")
                .addCategory(Intent.CATEGORY_OPENABLE);
            if (export) {
                intent.putExtra(Intent.EXTRA_TITLE, exportName);
            } else {
                // Imports accept any type, overriding the octet-stream type; exports keep it.
                intent.setType("*/*");
            }
            startActivityForResult(intent, 20);
        });
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores unrelated results and results that arrive with no pending request.
        if ((request != 20 && request != 21) || requestKind == null) {
            return;
        }
        // Snapshotted and cleared on the UI thread before the background job, so a new request can
        // start while this copy runs.
        String kind = requestKind;
        String exported = exportPath;
        requestKind = null;
        exportPath = null;
        // A cancelled pick gives a null uri, and the response then holds only kind.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        documents.execute(() -> {
            JSONObject response = new JSONObject();
            try {
                response.put("kind", kind);
                // Reads the path the launcher left in tenchu2-path.txt; if that file is missing
                // the read throws and the response gets an error instead.
                if (request == 21 && result == RESULT_OK) {
                    String selected = new String(Files.readAllBytes(
                        new File(getFilesDir(), "tenchu2-path.txt").toPath()),
                        StandardCharsets.UTF_8).trim();
                    response.put("path", selected);
                } else if (uri != null) {
                    // Exports copy from exported to the uri; imports copy from the uri to
                    // import-<kind>, overwriting any earlier import of that kind.
                    File appFile = exported != null
                        ? new File(exported)
                        : new File(getFilesDir(), "import-" + kind);
                    // Mode "wt" truncates the target, so a shorter export leaves no old bytes at
                    // the end.
                    try (InputStream input = exported != null
                            ? new FileInputStream(appFile)
                            : getContentResolver().openInputStream(uri);
                         OutputStream output = exported != null
                            ? getContentResolver().openOutputStream(uri, "wt")
                            : new FileOutputStream(appFile)) {
                        // The content resolver can return null streams, which become an error
                        // response.
                        if (input == null || output == null) {
                            throw new IOException("Cannot open selected document");
                        }
                        byte[] buffer = new byte[256 * 1024];
                        long total = 0;
                        for (int read; (read = input.read(buffer)) != -1;) {
                            total += read;
                            // Only imports are capped: over 1073741824 bytes fails, so a 1 GiB
                            // plus one byte document throws on its last chunk and leaves a partial
                            // import file.
                            if (exported == null && total > 1024L * 1024L * 1024L) {
                                throw new IOException("Document is too large");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                    // For exports this is the app-side source path, not the chosen document.
                    response.put("path", appFile.getAbsolutePath());
                }
            } catch (Exception error) {
                try {
                    // The path is only put after a successful read or copy, so an error response
                    // has kind and error but no path.
                    response.put("error", error.toString());
                } catch (Exception ignored) {
                }
            }
            try {
                // The JSON is written whole to a temporary file, then moved over
                // file-response.json instead of being written in place.
                File temporary = new File(getFilesDir(), "file-response.tmp");
                Files.write(temporary.toPath(), response.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(temporary.toPath(), new File(getFilesDir(), "file-response.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception error) {
                // If the response cannot be written, the error dialog shows and finishes the
                // activity once dismissed.
                showError(error.toString());
            }
        });
    }
}
