/*
 * Tests saving from the sewing, memory switch and maintenance editors. Each test presses save and
 * answers the create-document request itself: it creates a document through DocumentsContract in
 * the app's documents provider, may fill it with old bytes, and returns its URI as the result. The
 * editor then writes the document, asks M0045 over a file that is not empty, or shows an error
 * code with a message. Results are read back from files under root, where the provider's SmartApp/
 * document ids are written. The failure cases register streams whose write or close throws, and a
 * provider whose delete throws.
 */
package jp.co.telbedor.smartapp.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import jp.co.telbedor.smartapp.R;
import jp.co.telbedor.smartapp.file.FileStorage;
import jp.co.telbedor.smartapp.file.ParamFile;
import jp.co.telbedor.smartapp.file.SewingDataFile;
import jp.co.telbedor.smartapp.file.StorageProvider;
import jp.co.telbedor.smartapp.file.TestFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Saving each editor's data through the create-document picker and the app's documents provider. */
@RunWith(RobolectricTestRunner.class)
public class SaveFilesTest {
    /**
     * The folder that document ids beginning SmartApp/ resolve to; read() takes paths below it.
     */
    private File root;

    @Before
    public void grantStorage() {
        root = new File(Environment.getExternalStorageDirectory(), "SmartApp");
        // The permission is granted in the application's shadow before every test, so each save
        // runs with write permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Presses save and answers the picker, as it would, with a new document dir/name holding old. */
    private static void save(Activity a, String dir, String name, byte[] old) throws Exception {
        // Pressing save must start the create-document request for a result, and that request is
        // read next.
        a.findViewById(R.id.btnFileSave).performClick();
        IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.getAction());
        ContentResolver resolver = a.getContentResolver();
        // Plays the user's choice: the app's provider creates dir/name under SmartApp, and the
        // returned URI is what the request hands back.
        Uri uri = DocumentsContract.createDocument(resolver, DocumentsContract.buildDocumentUri(
                "jp.co.telbedor.smartapp.documents", "SmartApp/" + dir), "application/octet-stream", name);
        // Writing old first makes the document already hold data, while an empty array leaves a
        // new, empty document.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(old);
        }
        // Delivers RESULT_OK with the URI against the request's own intent.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The editor's write and its dialogs run as posted main-looper work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(root, path).toPath());
    }

    /**
     * The job's rules: a name with another extension is saved under ext, holding data() with today's
     * date; over a file that is not empty M0045 is asked first, "No" leaves it, "Yes" writes it whole.
     */
    void saves(Activity a, String dir, String ext, java.util.function.Supplier<byte[]> data) throws Exception {
        // N.txt is created empty, so no question is asked; the editor writes N under its own
        // extension, and N.txt must be gone.
        save(a, dir, "N.txt", new byte[0]);
        assertFalse(new File(root, dir + "/N.txt").exists());
        byte[] saved = read(dir + "/N" + ext);
        // The saved bytes must equal the editor's data as it stands after the save, date included.
        assertArrayEquals(data.get(), saved);
        Calendar now = Calendar.getInstance();
        // Bytes 64 to 66 hold the year minus 2000, the month counted from 1 (Calendar months start
        // at 0), and the day.
        assertArrayEquals(new byte[] {(byte) (now.get(Calendar.YEAR) - 2000), (byte) (now.get(Calendar.MONTH) + 1),
                (byte) now.get(Calendar.DAY_OF_MONTH)}, Arrays.copyOfRange(saved, 64, 67));

        // 3000 bytes of 0x55 make O a file that is not empty, so M0045 is asked.
        byte[] old = new byte[3000];
        Arrays.fill(old, (byte) 0x55);
        // The positive round goes first and "No" must leave O; the negative round follows and
        // "Yes" must replace it.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            save(a, dir, "O" + ext, old);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.M0045), shadowOf(dialog).getMessage().toString());
            // Nothing is written while the question is open.
            assertArrayEquals(old, read(dir + "/O" + ext));
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // After "Yes" the whole file is the editor's data, so none of the longer old contents
            // remain past its end.
            assertArrayEquals(button == DialogInterface.BUTTON_POSITIVE ? old : data.get(), read(dir + "/O" + ext));
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // Removed after "No", so the negative round starts with O created afresh.
                new File(root, dir + "/O" + ext).delete();
            }
        }
    }

    @Test
    public void savesASewingPatternWithItsEdits() throws Exception {
        // A shape-1 pattern with 12 stitches and no steps.
        SewingActivity a = SewingEditorTest.open(TestFiles.epd(1, 12, 0));
        // An edit typed before saving must appear in the written bytes.
        SewingEditorTest.type(a, R.id.etPartNumber, "P-9");
        saves(a, "SewingPattern", ".EPD", SewingEditorTest.ELPD::getData);
        // The part number is at DATA + 82 in the saved file.
        assertEquals("P-9", new String(read("SewingPattern/O.EPD"), TestFiles.DATA + 82, 3));
        // After saving, the title shows the saved document's name.
        assertEquals("O.EPD", SewingEditorTest.text(SewingEditorTest.screen(a), R.id.tvMsgTop));
    }

    /** A provider whose delete fails, as the platform's does when the file cannot be removed. */
    public static class NoDeleteProvider extends StorageProvider {
        @Override
        public void deleteDocument(String documentId) {
            // Every delete through this provider throws, so clearing a half-written document also
            // fails.
            throw new IllegalStateException("Failed to delete " + documentId);
        }
    }

    @Test
    public void aFailedSewingSaveShowsItsError() throws Exception {
        SewingActivity a = SewingEditorTest.open(TestFiles.epd(1, 12, 0));
        String authority = "jp.co.telbedor.smartapp.documents";
        // Registers this subclass for the app's documents authority, so the documents used below
        // go through it.
        Robolectric.buildContentProvider(NoDeleteProvider.class)
                .create(a.getPackageManager().resolveContentProvider(authority, 0));
        // 4097 is 0x1001, so the expected text is 1001 followed by M0022.
        String error = String.format("%04X %s", 4097, a.getString(R.string.M0022));
        // the write fails, then so does the delete that clears the document
        shadowOf(a.getContentResolver()).registerOutputStream(DocumentsContract.buildDocumentUri(
                authority, "SmartApp/SewingPattern/F.EPD"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("no space left");
            }
        });
        // The result names F.EPD, whose registered stream throws on its first byte.
        save(a, "SewingPattern", "F.EPD", new byte[0]);
        assertEquals(error, SewingEditorTest.dialogText());
        // Only the error dialog is still showing, and nothing from the save stays open behind it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

        // a write that fails as it closes is an error too, not shown as saved
        Uri uri = DocumentsContract.createDocument(a.getContentResolver(), DocumentsContract.buildDocumentUri(
                authority, "SmartApp/SewingPattern"), "application/octet-stream", "G.EPD");
        shadowOf(a.getContentResolver()).registerOutputStream(uri, new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void close() throws IOException {
                throw new IOException("not flushed");
            }
        });
        // Cleared so that the dialog read next belongs to this save and not to the first error.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.btnFileSave).performClick();
        // The new request is answered with G.EPD's URI.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(error, SewingEditorTest.dialogText());
        // The title stays at A.EPD, so the failed save did not take G.EPD's name.
        assertEquals("A.EPD", SewingEditorTest.text(SewingEditorTest.screen(a), R.id.tvMsgTop));
    }

    @Test
    public void savesMemorySwitches() throws Exception {
        ParamFile file = ParamFile.getInstance();
        file.load(RuntimeEnvironment.getApplication(), TestFiles.msw(40, 25, 1));
        MemorySwitchActivity a = Robolectric.buildActivity(MemorySwitchActivity.class).setup().get();
        // A change made after the screen opens must still reach the saved file.
        file.setParam(0, (short) 60);
        saves(a, "MemorySwitch", ".MSW", file::getData);
        // Switch 1's low byte is at DATA, and 60 fits a signed byte, so comparing the byte is
        // exact.
        assertEquals(60, read("MemorySwitch/O.MSW")[TestFiles.DATA]);
    }

    /**
     * A typed name whose file with the editor's extension exists: the provider refuses to create it,
     * M0045 is asked, "No" leaves the file and "Yes" replaces it with the editor's data.
     */
    @Test
    public void aTypedNameOverAnExistingFileIsReplacedOnYes() throws Exception {
        // Loaded before the screens that read these files are built.
        ParamFile.getInstance().load(RuntimeEnvironment.getApplication(), TestFiles.msw(40, 25, 1));
        SewingDataFile.getInstance().load(RuntimeEnvironment.getApplication(), TestFiles.erd("SN123", 2, 0));
        Activity[] screens = {SewingEditorTest.open(TestFiles.epd(1, 12, 0)),
                Robolectric.buildActivity(MemorySwitchActivity.class).setup().get(),
                Robolectric.buildActivity(MaintenanceActivity.class).setup().get()};
        // The maintenance row types Walk.txt, which is saved as Walk.ERD, while the other rows
        // type Walk.
        String[][] saves = {{"SewingPattern", "Walk", ".EPD"}, {"MemorySwitch", "Walk", ".MSW"},
                {"Maintenance", "Walk.txt", ".ERD"}};
        // Each editor's expected bytes, taken once before any save.
        byte[][] data = {SewingEditorTest.ELPD.getData(), ParamFile.getInstance().getData(),
                SewingDataFile.getInstance().getData()};
        // Called before the writes below; each folder must exist, because Files.write creates no
        // parent folders.
        FileStorage.getInstance().initDirectories(RuntimeEnvironment.getApplication());
        byte[] old = {1, 2, 3};
        for (int s = 0; s < screens.length; s++) {
            String dir = saves[s][0], file = dir + "/Walk" + saves[s][2];
            // An existing three-byte file under the name that the editor ends up using.
            Files.write(new File(root, file).toPath(), old);
            // C0020 ("No") is the positive button, C0019 ("Yes") the negative one
            for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                // Each round saves under the typed name again, and both rounds must ask M0045.
                save(screens[s], dir, saves[s][1], new byte[0]);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(screens[s].getString(R.string.M0045), shadowOf(dialog).getMessage().toString());
                dialog.getButton(button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // "No" keeps the three old bytes, and "Yes" writes the editor's data whole.
                assertArrayEquals(button == DialogInterface.BUTTON_POSITIVE ? old : data[s], read(file));
                // The folder still holds only one file, so no second document is left beside it.
                assertArrayEquals(new String[] {"Walk" + saves[s][2]}, new File(root, dir).list());
            }
            // The title shows the final name with the editor's extension, and the decor view finds
            // it on any of the screens.
            assertEquals("Walk" + saves[s][2], SewingEditorTest.text(screens[s].getWindow().getDecorView(), R.id.tvMsgTop));
            // No dialog stays open after the two rounds.
            assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        }
    }

    /**
     * Saving into a subfolder under a name that the editor's folder holds: the document recreated
     * there is refused, 1001 shows, that file stays and the subfolder is left empty.
     */
    @Test
    public void aSubfolderSaveOverAnExistingNameShows1001() throws Exception {
        ParamFile.getInstance().load(RuntimeEnvironment.getApplication(), TestFiles.msw(40, 25, 1));
        Activity[] screens = {SewingEditorTest.open(TestFiles.epd(1, 12, 0)),
                Robolectric.buildActivity(MemorySwitchActivity.class).setup().get()};
        String[] dirs = {"SewingPattern", "MemorySwitch"}, names = {"Walk.EPD", "Walk-Nfc.MSW"};
        FileStorage.getInstance().initDirectories(RuntimeEnvironment.getApplication());
        byte[] old = {1, 2, 3};
        for (int s = 0; s < screens.length; s++) {
            // The file in the editor's own folder that the subfolder save collides with.
            Files.write(new File(root, dirs[s] + "/" + names[s]).toPath(), old);
            // Sub is created as a directory through the provider, so that a document can be named
            // inside it.
            DocumentsContract.createDocument(screens[s].getContentResolver(), DocumentsContract.buildDocumentUri(
                    "jp.co.telbedor.smartapp.documents", "SmartApp/" + dirs[s]), DocumentsContract.Document.MIME_TYPE_DIR, "Sub");
            save(screens[s], dirs[s] + "/Sub", names[s], new byte[0]);
            // 4097 prints as 1001, followed by M0022.
            assertEquals(String.format("%04X %s", 4097, screens[s].getString(R.string.M0022)), MswScreensTest.dialog());
            // Dismisses the error, after which no dialog remains open.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
            assertArrayEquals(old, read(dirs[s] + "/" + names[s]));
            // The editor folder's file keeps its bytes, and Sub ends up holding no file.
            assertArrayEquals(new String[0], new File(root, dirs[s] + "/Sub").list());
        }
    }

    /** A file URI, like the system's storage provider, does not truncate on a plain "w". */
    @Test
    public void writingOverALongerFileLeavesNoOldBytes() throws Exception {
        FileStorage storage = FileStorage.getInstance();
        storage.initDirectories(RuntimeEnvironment.getApplication());
        File file = new File(root, "SewingPattern/L.EPD");
        Files.write(file.toPath(), new byte[10]);
        // Writes three bytes through a file URI over a 10-byte file.
        storage.writeFile(RuntimeEnvironment.getApplication(), Uri.fromFile(file), new byte[] {1, 2, 3});
        // Exactly three bytes must come back; if the seven old bytes after them stayed, the read
        // would return ten.
        assertArrayEquals(new byte[] {1, 2, 3}, read("SewingPattern/L.EPD"));
    }

    @Test
    public void savesMaintenanceData() throws Exception {
        SewingDataFile file = SewingDataFile.getInstance();
        file.load(RuntimeEnvironment.getApplication(), TestFiles.erd("SN123", 2, 0));
        // The same rules as for the other editors, checked against the maintenance file's bytes.
        saves(Robolectric.buildActivity(MaintenanceActivity.class).setup().get(), "Maintenance", ".ERD", file::getData);
    }

    /**
     * A document of another provider, gone from this host, on a full disk: its write and its delete
     * both fail. The save, at once or after M0045's "Yes", ends in the write error, with no dialog left;
     * so does one whose write fails only as it closes.
     */
    @Test
    public void aWriteAndDeleteThatFailEndInTheWriteError() throws Exception {
        ParamFile.getInstance().load(RuntimeEnvironment.getApplication(), TestFiles.msw(40, 25, 1));
        SewingDataFile.getInstance().load(RuntimeEnvironment.getApplication(), TestFiles.erd("SN123", 2, 0));
        Activity[] screens = {Robolectric.buildActivity(MemorySwitchActivity.class).setup().get(),
                Robolectric.buildActivity(MaintenanceActivity.class).setup().get()};
        // Document ids under another authority, for which nothing is created on disk.
        String[] docs = {"SmartApp/MemorySwitch/F.MSW", "SmartApp/Maintenance/F.ERD"};
        for (int s = 0; s < screens.length; s++) {
            // old is what the document seems to hold: empty and null ask nothing, and {1} brings
            // M0045 first. With null, write accepts bytes and only close fails; otherwise write
            // throws as well.
            for (byte[] old : new byte[][] {{}, {1}, null}) {
                Activity a = screens[s];
                // Cleared so that the dialogs checked below come from this round.
                ShadowAlertDialog.reset();
                a.findViewById(R.id.btnFileSave).performClick();
                IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
                Uri uri = DocumentsContract.buildDocumentUri("other.documents", docs[s]);
                ShadowContentResolver resolver = shadowOf(a.getContentResolver());
                // The input stream tells the editor whether the document is empty, and null is
                // read as empty.
                resolver.registerInputStream(uri, new ByteArrayInputStream(old == null ? new byte[0] : old));
                resolver.registerOutputStream(uri, new OutputStream() {
                    @Override
                    public void write(int b) throws IOException {
                        if (old != null) {
                            throw new IOException("No space left on device");
                        }
                    }

                    @Override
                    public void close() throws IOException {
                        throw new IOException("No space left on device");
                    }
                });
                shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(uri));
                // Only a document that is not empty asks; the negative button is "Yes", which goes
                // on to the failing write.
                if (old != null && old.length > 0) {
                    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                }
                shadowOf(Looper.getMainLooper()).idle();
                // Every round ends in code 0002 with M0020, whether write or close failed.
                assertEquals("0002 " + a.getString(R.string.M0020), MswScreensTest.dialog());
                // Dismissing the error must leave every dialog shown so far closed.
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    assertFalse(d.isShowing());
                }
            }
        }
    }
}
