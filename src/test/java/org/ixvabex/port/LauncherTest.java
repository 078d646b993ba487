/*
 * Robolectric tests of LauncherActivity that tap its buttons by label and answer its pickers with
 * Phone's documents and folder trees. Imports run on a thread named "tenchu-import", which the
 * helpers wait out before checking. Results are read from files in the app's files folder
 * (disc-path.txt, tenchu2-path.txt, graphics-backend.txt and others), from the status text, from
 * dialogs and from the clipboard. assertFailed() gathers the checks every failed import must pass.
 */
package org.ixvabex.port;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationExitInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * root is Phone's temporary documents folder, which plays the phone's storage; files is the
     * app's own files folder.
     */
    private File root, files;
    private Activity launcher;

    @Before
    public void open() throws IOException {
        root = Phone.install();
        launcher = Robolectric.setupActivity(LauncherActivity.class);
        files = launcher.getFilesDir();
    }

    @Test
    public void startShowsTitleStatusAndSevenButtons() throws Exception {
        // Start.screen() renders the launch activity's texts with buttons in brackets, so the
        // whole column is checked as one string.
        String screen = Start.screen();
        assertTrue(screen, screen.startsWith("Tenchu: Shinobi Gaisen\n"));
        assertTrue(screen, screen.contains("\nNo disc imported yet.\n[ Play ]\n[ Import game disc… ]\n[ Import HD artwork (.tar.zst)… ]\n"
            + "[ Graphics compatibility… ]\n[ Copy startup/crash report ]\n[ Import Tenchu 2 disc… ]\n[ Import Tenchu 2 HD artwork (.tar.zst)… ]\n"));
    }

    @Test
    public void graphicsBackendIsSavedAndPreselected() throws Exception {
        // With no saved choice the first entry is checked.
        assertEquals(0, backends().getListView().getCheckedItemPosition());
        // Item 2 is stored as "opengl".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("opengl", read("graphics-backend.txt"));
        assertTrue(status().startsWith("Backend saved."));
        assertEquals(2, backends().getListView().getCheckedItemPosition());
        // An unrecognised stored value falls back to the first entry.
        Files.writeString(new File(files, "graphics-backend.txt").toPath(), "metal");
        assertEquals(0, backends().getListView().getCheckedItemPosition());
    }

    @Test
    public void reportGoesToTheClipboardWithTheFirstNativeTrace() throws Exception {
        Files.writeString(new File(files, "startup-log.txt").toPath(), "engine started");
        Files.writeString(new File(files, "graphics-backend.txt").toPath(), "vulkan");
        // Two native crashes of the ":game" process and one of the main process, each with its own
        // trace text.
        for (String process : new String[] { "org.ixvabex.port:game", "org.ixvabex.port", "org.ixvabex.port:game" }) {
            ApplicationExitInfo info = new ApplicationExitInfo();
            info.setProcessName(process);
            info.setReason(ApplicationExitInfo.REASON_CRASH_NATIVE);
            ((ShadowApplicationExitInfo) Shadow.extract(info)).setTraceInputStream(new ByteArrayInputStream(("trace of " + process).getBytes(UTF_8)));
            shadowOf(launcher.getSystemService(ActivityManager.class)).addApplicationExitInfo(info);
        }
        Phone.click(launcher, "Copy startup/crash report");
        Phone.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Startup report copied", ShadowToast.getTextOfLatestToast());
        JSONObject report = new JSONObject(clipboard());
        assertEquals("tenchu-android-startup-report", report.getString("format"));
        assertEquals("1.0", report.getJSONObject("build").getString("version"));
        assertTrue(report.isNull("library_error"));
        assertEquals("engine started", report.getString("startup-log.txt"));
        assertEquals("vulkan", report.getString("graphics-backend.txt"));
        var exits = report.getJSONArray("exits");
        assertEquals(3, exits.length());
        var traced = new StringBuilder();
        for (int i = 0; i < 3; i++) if (exits.getJSONObject(i).has("native_trace")) {
            // Each trace is stored gzip-compressed and Base64-encoded under "data".
            byte[] data = Base64.getDecoder().decode(exits.getJSONObject(i).getJSONObject("native_trace").getString("data"));
            traced.append(new String(new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes(), UTF_8));
        }
        // The joined traces must equal a single ":game" trace, so exactly one of the three exits
        // carries native_trace, and not the main process's.
        assertTrue(traced.toString(), traced.toString().matches("trace of org.ixvabex.port:game"));
    }

    @Test
    public void folderImportFindsRenamedTracksThenPlayStartsTheGame() throws Exception {
        Phone.click(launcher, "Play");
        assertEquals("Import your disc folder first.", status());
        // The cue names "Track,02.bin" and "Track 03.bin", but the folder holds TRACK_02.BIN and
        // other.bin, whose contents are their names.
        folder("disc", cue("Track 01.bin", "Track,02.bin", "Track 03.bin"), "Track 01.bin", "TRACK_02.BIN", "other.bin");
        importFolder("Import game disc…", "disc");
        // TRACK_02.BIN is taken for "Track,02.bin" without asking, but "Track 03.bin" has no such
        // match, so a chooser titled with it opens.
        Phone.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView() != null);
        assertEquals("Choose the renamed BIN for:\nTrack 03.bin", ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()).getText().toString());
        // Item 0 here is other.bin, as the copied content below shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.await(() -> !Phone.running("tenchu-import"));
        assertEquals("Disc imported. Original artwork; HD pack is optional.", status());
        File cue = new File(read("disc-path.txt"));
        // The disc is copied into files/disc-…/, with each BIN renamed to the name the cue
        // expects.
        assertEquals(files, cue.getParentFile().getParentFile());
        assertTrue(cue.getParentFile().getName().startsWith("disc-"));
        assertEquals("other.bin", Files.readString(new File(cue.getParentFile(), "Track 03.bin").toPath()));
        assertEquals("TRACK_02.BIN", Files.readString(new File(cue.getParentFile(), "Track,02.bin").toPath()));
        Phone.click(launcher, "Play");
        assertEquals(GameActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyArchiveTypeReplacesTheEarlierDisc() throws Exception {
        folder("disc", cue("a.bin", "b.bin"), "a.bin", "b.bin");
        File earlier = null;
        // Each format holds the same disc: ZIP flat, TAR under a "disc/" subfolder, so both
        // layouts are accepted.
        for (String name : new String[] { "disc.zip", "disc.tar.gz", "disc.tar.xz", "disc.tar.zst" }) {
            importArchive("Import game disc…", archive(name, "disc"));
            assertEquals("Disc imported. Original artwork; HD pack is optional.", status());
            File cue = new File(read("disc-path.txt"));
            assertEquals(Arrays.asList("a.bin", "b.bin", "game.cue"), Arrays.asList(cue.getParentFile().list()).stream().sorted().toList());
            assertEquals(files, cue.getParentFile().getParentFile());
            // Each import deletes the folder of the one before, leaving exactly one disc folder.
            if (earlier != null) assertFalse(name, earlier.exists());
            earlier = cue.getParentFile();
            assertEquals(1, discs());
        }
    }

    @Test
    public void secondGameImportsByFolderAndArchive() throws Exception {
        folder("two", cue("t.bin"), "t.bin");
        importFolder("Import Tenchu 2 disc…", "two");
        // importFolder does not wait for the import thread, so this test waits itself.
        Phone.await(() -> !Phone.running("tenchu-import"));
        File first = new File(read("tenchu2-path.txt"));
        assertTrue(first.getParentFile().getName().startsWith("tenchu2-disc-"));
        // A Tenchu 2 import writes both tenchu2-path.txt and tenchu2-disc-path.txt with the same
        // cue path.
        assertEquals(first.getPath(), read("tenchu2-disc-path.txt"));
        importArchive("Import Tenchu 2 disc…", archive("two.tar.gz", "two"));
        File second = new File(read("tenchu2-path.txt"));
        assertTrue(second.isFile());
        assertFalse(first.getParentFile().exists());
        // Importing Tenchu 2 never creates the first game's disc-path.txt.
        assertFalse(new File(files, "disc-path.txt").exists());
    }

    @Test
    public void artworkIsCheckedBeforeItReplacesThePack() throws Exception {
        // A stored disc path makes the status begin "Disc imported.".
        Files.writeString(new File(files, "disc-path.txt").toPath(), "/disc.cue");
        // The artwork folder has no cue; only a packed archive is needed.
        folder("art", null, "texture.png");
        archive("art.tar.zst", "art");
        importArtwork("Import HD artwork (.tar.zst)…", "art.tar.zst");
        assertEquals("Disc imported. HD artwork installed.", status());
        importArtwork("Import Tenchu 2 HD artwork (.tar.zst)…", "art.tar.zst");
        assertEquals("Disc imported. HD artwork installed. Tenchu 2 HD artwork installed.", status());
        Files.writeString(new File(root, "bad.tar.zst").toPath(), "not an archive");
        importArtwork("Import HD artwork (.tar.zst)…", "bad.tar.zst");
        // A file that is not an archive is refused before anything is replaced.
        assertFailed();
        // The installed pack is still byte-for-byte the good archive, and the temporary
        // artwork-import.tar.zst is gone.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(root, "art.tar.zst").toPath()), Files.readAllBytes(new File(files, "tenchu-hd.tar.zst").toPath())));
        assertFalse(new File(files, "artwork-import.tar.zst").exists());
    }

    @Test
    public void importForTheGameReturnsOkOrFinishesOnCancel() throws Exception {
        // With the import-tenchu2 flag the launcher opens its folder/archive choice at once and
        // reports back instead of staying open.
        Intent intent = new Intent(launcher, LauncherActivity.class).putExtra("import-tenchu2", true);
        launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        folder("two", cue("t.bin"), "t.bin");
        // Item 1 picks an archive; success sets RESULT_OK and finishes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.pick(launcher, Phone.document(archive("two.zip", "two")));
        Phone.await(() -> !Phone.running("tenchu-import"));
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());
        assertTrue(launcher.isFinishing());

        launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // Dismissing the choice finishes the launcher.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Phone.await(launcher::isFinishing);

        launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // Item 0 picks a folder; a cancelled picker also finishes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.pick(launcher, null);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void badFoldersFailAndLeaveNoDisc() throws Exception {
        // Three bad folders: no cue, two cue files, and a cue naming b.bin, which is absent.
        folder("none", null, "a.bin");
        folder("two cues", cue("a.bin"), "a.bin", "second.cue");
        folder("missing", cue("a.bin", "b.bin"), "a.bin");
        for (String folder : new String[] { "none", "two cues", "missing" }) {
            importFolder("Import game disc…", folder);
            Phone.await(() -> !Phone.running("tenchu-import"));
            assertFailed();
        }
    }

    @Test
    public void badArchivesFailAndLeaveNoDisc() throws Exception {
        folder("disc", cue("a.bin"), "a.bin");
        folder("none", null, "a.bin");
        folder("missing", cue("a.bin", "b.bin"), "a.bin");
        // A .rar name is refused, and an archive with no cue or a missing track fails like the
        // folders.
        for (String name : new String[] { archive("disc.rar", "disc"), archive("none.zip", "none"), archive("missing.tar.xz", "missing") }) {
            importArchive("Import game disc…", name);
            assertFailed();
        }
    }

    private void assertFailed() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Import failed", shadowOf(dialog).getTitle().toString());
        // The neutral button copies the error message, checked against the clipboard; no disc
        // folder may remain.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.await(() -> !dialog.isShowing());
        assertEquals(shadowOf(dialog).getMessage().toString(), clipboard());
        assertEquals(0, discs());
    }

    private AlertDialog backends() {
        Phone.click(launcher, "Graphics compatibility…");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void importFolder(String button, String folder) {
        Phone.click(launcher, button);
        // Item 0 of the source dialog is a folder, item 1 an archive; this helper does not wait
        // for the import.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Phone.pick(launcher, Phone.tree(folder));
    }

    private void importArchive(String button, String name) {
        Phone.click(launcher, button);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Phone.pick(launcher, Phone.document(name));
        Phone.await(() -> !Phone.running("tenchu-import"));
    }

    private void importArtwork(String button, String name) {
        Phone.click(launcher, button);
        Phone.pick(launcher, Phone.document(name));
        Phone.await(() -> !Phone.running("tenchu-import"));
    }

    private static String cue(String... tracks) {
        var text = new StringBuilder();
        // One FILE entry per track with the same TRACK and INDEX lines; only the file names matter
        // to these tests.
        for (String track : tracks) text.append("FILE \"").append(track).append("\" BINARY\n  TRACK 01 MODE2/2352\n    INDEX 01 00:00:00\n");
        return text.toString();
    }

    /** A folder holding game.cue (unless cue is null) and files whose content is their name. */
    private void folder(String name, String cue, String... others) throws IOException {
        File folder = new File(root, name);
        folder.mkdir();
        if (cue != null) Files.writeString(new File(folder, "game.cue").toPath(), cue);
        for (String other : others) Files.writeString(new File(folder, other).toPath(), other);
    }

    /** Packs a folder of root into an archive there: ZIP entries flat, TAR entries under a subfolder. */
    private String archive(String name, String folder) throws Exception {
        File target = new File(root, name);
        if (!name.endsWith(".zip")) {
            // With -a, tar picks the compression from the suffix, so the host's tar must handle
            // .gz, .xz and .zst; -C with the folder name puts entries under that folder.
            assertEquals(0, new ProcessBuilder("tar", "-caf", target.getPath(), "-C", root.getPath(), folder).inheritIO().start().waitFor());
            return name;
        }
        try (var zip = new ZipOutputStream(new FileOutputStream(target))) {
            // Only the folder's top level is packed, as flat entries without the folder name.
            for (File file : new File(root, folder).listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        return name;
    }

    /**
     * The status text is the third child of the launcher's column.
     */
    private String status() { return ((TextView) Phone.screen(launcher).getChildAt(2)).getText().toString(); }

    /** The disc folders in the app's files. */
    private int discs() { return files.list((dir, name) -> name.contains("disc-") && new File(dir, name).isDirectory()).length; }
    private String read(String name) throws IOException { return Files.readString(new File(files, name).toPath()); }
    private String clipboard() { return launcher.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString(); }
}
