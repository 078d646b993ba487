/*
 * Robolectric tests of GameActivity, where each call the screen makes to the engine shows up as a
 * line on standard error, which the tests capture. Each test starts from the intent the launcher's
 * Play button sends, so the activity gets the same extras as on a phone. File requests go out as
 * started activities. The test answers them through answer(), which waits for the screen to write
 * file-response.json and then parses it. Phone supplies the documents and the polling that lets
 * worker threads finish.
 */
package org.ixvabex.port;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Collects standard error, where every engine call appears as an "engine: …" line; tests
     * compare its whole text.
     */
    private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    /**
     * The real standard error, kept so that restore() can put it back and later tests print
     * normally.
     */
    private final PrintStream err = System.err;
    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private File files;

    /** Starts the game screen from the intent that the launcher's Play sends. */
    @Before
    public void play() throws Exception {
        // Autoflush is on so each line reaches the buffer at once, where await() polls for it from
        // the main thread.
        System.setErr(new PrintStream(engine, true));
        // Must run before the launcher starts, so the documents provider and its root folder exist
        // for any picker answer.
        Phone.install();
        Activity launcher = Robolectric.setupActivity(LauncherActivity.class);
        files = launcher.getFilesDir();
        // Play only starts the game when a disc path is on file; without it the launcher shows
        // "Import your disc folder first." instead.
        Files.writeString(new File(files, "disc-path.txt").toPath(), "/disc.cue");
        Phone.click(launcher, "Play");
        // Builds the game from the exact intent Play started, so it sees the launcher's extras.
        controller = Robolectric.buildActivity(GameActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        game = controller.get();
    }

    @After
    public void restore() { System.setErr(err); }

    @Test
    public void screenStaysOnGoesImmersiveAndSendsBackToTheEngine() {
        // Keep-screen-on is checked as a bit in the window flags, since other flags may be set
        // too.
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The immersive flags are checked only after focus arrives, so focus is delivered before
        // the check.
        controller.windowFocusChanged(true);
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking with the three flags ignores any other visibility bits the screen sets.
        assertEquals(immersive, game.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        // Back must not close the game; it is only passed on as "back" to the engine, so the
        // activity is not finishing.
        game.onBackPressed();
        assertEquals("engine: back\n", engine.toString());
        assertFalse(game.isFinishing());
    }

    @Test
    public void preparingGraphicsShowsOneDialogUntilDone() {
        // A second request while the dialog is up must not stack another one, so exactly one
        // dialog is counted.
        game.preparingGraphics(true);
        game.preparingGraphics(true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Preparing graphics", shadowOf(dialog).getTitle().toString());
        game.preparingGraphics(false);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void editedTextOrItsCancelGoesToTheEngine() {
        // Three dialogs are shown in turn: OK after an edit, the Cancel button, and dismissal by
        // cancel().
        game.editText("Shadow");
        EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Shadow", input.getText().toString());
        input.setText("Ninja");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        game.editText("Shadow");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        game.editText("Shadow");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // The submissions may arrive from another thread, so the test waits for three lines before
        // comparing.
        Phone.await(() -> engine.toString().split("\n").length == 3);
        // OK sends true with the edited text; Cancel and dismissal both send false with empty
        // text, hence the space before each newline.
        assertEquals("engine: submitText true Ninja\nengine: submitText false \nengine: submitText false \n", engine.toString());
    }

    @Test
    public void copiedTextReachesTheClipboard() {
        game.copyText("Rikimaru");
        assertEquals("Rikimaru", game.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void errorDialogFinishesTheScreenByButtonOrCancel() {
        // The message shown is the text passed in.
        game.showError("The disc is unreadable");
        assertEquals("The disc is unreadable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.await(game::isFinishing);
        // A second activity, built without the launcher's intent, checks that cancelling the
        // dialog also finishes the screen.
        GameActivity second = Robolectric.buildActivity(GameActivity.class).setup().get();
        second.showError("again");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Phone.await(second::isFinishing);
    }

    @Test
    public void importCopiesThePickedDocumentOrAnswersCancel() throws Exception {
        Files.writeString(new File(Phone.root, "save.dat").toPath(), "saved game");
        // Only the first request opens a picker: "other" comes while "save" is still pending, so
        // no second activity is started.
        game.fileRequest("save", null, null, false);
        game.fileRequest("other", null, null, false);
        Intent request = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertNull(shadowOf(game).getNextStartedActivity());
        // The picked document is copied into the app's files as import-<kind>, and the response
        // gives that path with the kind.
        JSONObject response = answer(request, Activity.RESULT_OK, new Intent().setData(Phone.document("save.dat")));
        assertEquals("save", response.getString("kind"));
        assertEquals(new File(files, "import-save").getPath(), response.getString("path"));
        assertEquals("saved game", Files.readString(new File(files, "import-save").toPath()));

        game.fileRequest("save", null, null, false);
        // A cancelled picker answers with the kind alone.
        assertEquals("{\"kind\":\"save\"}", answer(shadowOf(game).getNextStartedActivity(), Activity.RESULT_CANCELED, null).toString());

        game.fileRequest("save", null, null, false);
        // A document the provider cannot open yields a response carrying "error" rather than a
        // path.
        response = answer(shadowOf(game).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Phone.document("missing.dat")));
        assertTrue(response.toString(), response.has("error"));
    }

    @Test
    public void aRequestAnsweredDuringAnotherCopyWaitsForIt() throws Exception {
        File slow = new File(Phone.root, "slow.dat");
        // A named pipe (mkfifo must exist on the host) makes the first copy block until the test
        // writes more, so a second answer arrives mid-copy.
        new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor();
        Files.writeString(new File(Phone.root, "save.dat").toPath(), "saved game");
        game.fileRequest("save", null, null, false);
        Phone.pick(game, Phone.document("slow.dat"));
        File imported = new File(files, "import-save");
        try (FileOutputStream writer = new FileOutputStream(slow)) {
            writer.write("first ".getBytes(UTF_8));
            writer.flush();
            // 6 bytes are "first ", the part written so far, proving the first copy is under way.
            Phone.await(() -> imported.length() == 6);
            game.fileRequest("save", null, null, false);
            Phone.pick(game, Phone.document("save.dat"));
            // The 500 ms pause gives a wrongly overlapping second copy time to show; the file must
            // still hold only "first ".
            Thread.sleep(500);
            assertEquals("first ", Files.readString(imported.toPath()));
            writer.write("copy!".getBytes(UTF_8));
        }
        // The first copy ends at 11 bytes ("first copy!"); 10 bytes means the queued copy of
        // "saved game" has since replaced it.
        Phone.await(() -> imported.length() == 10);
        assertEquals("saved game", Files.readString(imported.toPath()));
    }

    @Test
    public void exportCopiesTheAppFileIntoTheCreatedDocument() throws Exception {
        File memory = new File(files, "card.mcd");
        Files.writeString(memory.toPath(), "memory card");
        // With export true the app file at the given path is copied out, and the suggested name
        // becomes the document's title.
        game.fileRequest("card", memory.getPath(), "Tenchu.mcd", true);
        Intent request = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("Tenchu.mcd", request.getStringExtra(Intent.EXTRA_TITLE));
        JSONObject response = answer(request, Activity.RESULT_OK, new Intent().setData(Phone.document("export.mcd")));
        // An export response gives back the app-side path, not the document.
        assertEquals(memory.getPath(), response.getString("path"));
        assertEquals("memory card", Files.readString(new File(Phone.root, "export.mcd").toPath()));
    }

    @Test
    public void secondGameRequestAsksTheLauncherForItsPath() throws Exception {
        // The stored path has a leading space and trailing newline, which the response below must
        // not contain.
        Files.writeString(new File(files, "tenchu2-path.txt").toPath(), " /data/tenchu2/disc.cue\n");
        game.fileRequest("tenchu2", null, null, false);
        Intent request = shadowOf(game).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), request.getComponent().getClassName());
        // The Tenchu 2 kind starts the launcher itself with the import-tenchu2 flag, not a
        // document picker.
        assertTrue(request.getBooleanExtra("import-tenchu2", false));
        assertEquals("/data/tenchu2/disc.cue", answer(request, Activity.RESULT_OK, null).getString("path"));
        game.fileRequest("tenchu2", null, null, false);
        assertEquals("{\"kind\":\"tenchu2\"}", answer(shadowOf(game).getNextStartedActivity(), Activity.RESULT_CANCELED, null).toString());
    }

    /** Hands the picker's or launcher's result back and reads the response the screen writes. */
    private JSONObject answer(Intent request, int result, Intent data) throws Exception {
        File response = new File(files, "file-response.json");
        // Deleted first so that a response left over from an earlier request cannot satisfy the
        // wait.
        response.delete();
        shadowOf(game).receiveResult(request, result, data);
        Phone.await(response::isFile);
        return new JSONObject(Files.readString(response.toPath()));
    }
}
