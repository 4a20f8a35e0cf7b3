/*
 * Robolectric tests of VRTransferService's import, export and copy. Each test builds real files
 * under a temporary folder and rows in the PhoneProviders tables, runs the service through Start's
 * helpers, and then checks the disk, both tables, the completion notification's text, the last
 * toast and the broadcasts. Tests of canceling and stopping hold the worker thread partway
 * through, using a named pipe or a hooked log stream, and send commands by hand while it waits.
 * setUp has to run before every test because providers and folders are made fresh for each one.
 */
package com.almero.app.voicetransferservice;

import static com.almero.app.voicetransferservice.Start.SAFE_BOX_URI;
import static com.almero.app.voicetransferservice.Start.completion;
import static com.almero.app.voicetransferservice.Start.transfer;
import static com.almero.app.voicetransferservice.Start.transferIntent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VRTransferServiceTest {

    /**
     * Every test gets new folders that are deleted afterwards: "a" plays the storage outside the
     * safe box and "box" the safe box itself.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private File outside;
    private File box;

    @Before
    public void setUp() throws Exception {
        Start.registerProviders();
        outside = tmp.newFolder("a");
        box = tmp.newFolder("box");
    }

    /** A recording of a few bytes, entered in the media store as its scanner would. */
    private String recording(File dir, String name) throws Exception {
        // The file's bytes are its own name, so reading a destination file back shows which source
        // landed there.
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes());
        // This reaches PhoneProviders.call "scan_file", which adds an audio row with the absolute
        // path as _data and the name without its extension as title.
        MediaStore.scanFile(app.getContentResolver(), file);
        return file.getPath();
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** One column of a table, row by row. */
    private List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        // A single-column projection sorted by _id returns values in the order the rows were
        // inserted.
        try (Cursor cur = app.getContentResolver().query(uri, new String[] {column}, null, null, "_id")) {
            while (cur.moveToNext()) {
                values.add(cur.getString(0));
            }
        }
        return values;
    }

    @Test
    public void importMovesFileAndItsRowIntoTheSafeBox() throws Exception {
        String x = recording(outside, "x.amr");
        File voice = new File(box, "voice");

        // The destination folder "voice" does not exist yet, and the service is expected to create
        // it.
        transfer(transferIntent(1, list(x), list(voice.getPath())));

        assertFalse(new File(x).exists());
        assertEquals("x.amr", new String(Files.readAllBytes(new File(voice, "x.amr").toPath())));
        assertEquals(List.of(), column(media, "_data"));
        // The safe box row keeps the file's old location in _data and its new one in _currentpath,
        // and the media store row is removed.
        assertEquals(List.of(x), column(SAFE_BOX_URI, "_data"));
        assertEquals(List.of(voice + "/x.amr"), column(SAFE_BOX_URI, "_currentpath"));
        assertEquals("Transfer complete: 1 completed", completion());
        // Both the folder the service created and the file it moved into it are checked.
        for (File made : new File[] {voice, new File(voice, "x.amr")}) { // no other app may write there
            assertFalse(Files.getPosixFilePermissions(made.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        }
        // The notification's tap action must be an immutable PendingIntent.
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(R.layout.notification_complete).contentIntent.isImmutable());
        assertEquals("Moving recordings into the safe box", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clashingNamesGetTheNextFreeName() throws Exception {
        // Each name already exists in the box, so every move must pick a new name. Traced from the
        // expected titles: "x.amr" becomes x(1), "rec(1)" has its number raised to rec(2),
        // "rec(ab12)" has its trailing digits raised to rec(ab13), and "memo", which has no
        // extension, becomes memo(1).
        String[] names = {"x.amr", "rec(1).amr", "rec(ab12).amr", "memo"};
        ArrayList<String> files = new ArrayList<>();
        for (String name : names) {
            files.add(recording(outside, name));
            new File(box, name).createNewFile();
        }

        // Four files share one destination folder, and the service is expected to put every file
        // into it.
        transfer(transferIntent(1, files, list(box.getPath())));

        assertEquals("Transfer complete: 4 completed", completion());
        assertEquals(List.of("x(1)", "rec(2)", "rec(ab13)", "memo(1)"), column(SAFE_BOX_URI, "title"));
        assertTrue(new File(box, "rec(ab13).amr").exists() && new File(box, "memo(1)").exists());
    }

    @Test
    public void exportWritesTheSafeBoxRowBackToTheMediaStore() throws Exception {
        File inBox = new File(box, "x.amr");
        Files.write(inBox.toPath(), new byte[10]);
        ContentValues row = new ContentValues();
        row.put("title", "x");
        row.put("_data", outside + "/x.amr");
        // The row is set up as an import leaves it: the old location in _data and the box file in
        // _currentpath.
        row.put("_currentpath", inBox.getPath());
        app.getContentResolver().insert(SAFE_BOX_URI, row);

        transfer(transferIntent(2, list(inBox.getPath()), list(outside.getPath())));

        assertFalse(inBox.exists());
        assertTrue(new File(outside, "x.amr").exists());
        assertEquals(List.of(), column(SAFE_BOX_URI, "_data"));
        // The row goes back to the media store under its original _data path, and the safe box row
        // is removed.
        assertEquals(List.of(outside + "/x.amr"), column(media, "_data"));
        assertEquals("Moving recordings out of the safe box", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportOfAFileWithoutASafeBoxRowIsMediaScanned() throws Exception {
        File inBox = new File(box, "y.amr");
        Files.write(inBox.toPath(), new byte[10]);

        transfer(transferIntent(2, list(inBox.getPath()), list(outside.getPath())));

        // With no safe box row to restore, the exported file reaches the audio table through a
        // scan, which takes the title "y" from the file name.
        assertEquals(List.of(outside + "/y.amr"), column(media, "_data"));
        assertEquals(List.of("y"), column(media, "title"));
    }

    @Test
    public void copyKeepsTheOriginal_evenToAFolderShorterThanTheSdCardPath() throws Exception {
        String x = recording(outside, "x.amr");
        // A relative path, created under the working directory; the delete below also proves that
        // the copy exists and removes it.
        File shortDir = new File("target/copy");

        transfer(transferIntent(3, list(x), list(shortDir.getPath())));

        assertTrue(new File(x).exists());
        assertTrue(new File(shortDir, "x.amr").delete());
        // A copy leaves the media store row untouched and writes no safe box row.
        assertEquals(List.of(x), column(media, "_data"));
        assertEquals(List.of(), column(SAFE_BOX_URI, "_data"));
        assertEquals("Transfer complete: 1 completed", completion());
    }

    @Test
    public void aMissingSdCardFolderMeansTheVoiceRecorderFolder() throws Exception {
        String x = recording(outside, "x.amr");

        // A folder under the SD card path that does not exist is expected to send the file to
        // mDataPath1 instead.
        transfer(transferIntent(3, list(x), list(VRTransConst.mExternalSDCardPath + "/gone")));

        assertTrue(new File(VRTransConst.mDataPath1, "x.amr").exists());
    }

    @Test
    public void aMissingFileFailsAndARestoreSaysSo() throws Exception {
        String x = recording(outside, "x.amr");

        // Of two files sent to one folder, the second does not exist; RESTORE makes the service
        // report the outcome with a broadcast.
        transfer(transferIntent(1, list(x, outside + "/none.amr"), list(box.getPath())).putExtra("RESTORE", true));

        // The text gives the counts, then the reason in parentheses: one file moved and the
        // missing one failed.
        assertEquals("Transfer failed: 1 completed, 1 failed (failed)", completion());
        assertEquals("Transfer failed", ShadowToast.getTextOfLatestToast());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.almero.app.safebox.backup.fail", broadcast.getAction());
        assertEquals("voice", broadcast.getStringExtra("app"));
    }

    @Test
    public void aCopyThatCannotBeFinishedFailsAndKeepsTheOriginal() throws Exception {
        // Each file gets its own destination folder: a 250-character name into a deep folder, and
        // y.amr into a folder on a full disk.
        String longName = recording(outside, "r".repeat(246) + ".amr");
        StringBuilder deep = new StringBuilder(box.getPath()); // the partial file's path fits, the final one is too long
        // Segments of 201 characters are added until the path reaches 3850, so it ends between
        // 3850 and 4050 characters. Adding "/temp" stays under Linux's 4096-byte path limit, but
        // adding "/" plus the 250-character name goes over it.
        while (deep.length() < 3850) {
            deep.append('/').append("d".repeat(200));
        }
        String y = recording(outside, "y.amr");
        File full = tmp.newFolder("full"); // a storage that is full
        // On Linux, writing to /dev/full fails with "no space left", so the partial file here can
        // never be written.
        Files.createSymbolicLink(new File(full, "temp").toPath(), Paths.get("/dev/full"));

        transfer(transferIntent(1, list(longName, y), list(deep.toString(), full.getPath())));

        // Both files fail, their originals stay in place, and no safe box row is left behind.
        assertEquals("Transfer failed: 0 completed, 2 failed (failed)", completion());
        assertTrue(new File(longName).exists() && new File(y).exists());
        assertEquals(List.of(), column(SAFE_BOX_URI, "_data"));
    }

    @Test
    public void aRestoreThatSucceedsSaysOk() throws Exception {
        String x = recording(outside, "x.amr");

        transfer(transferIntent(1, list(x), list(box.getPath())).putExtra("RESTORE", true));

        // A restore with no failures sends the ok action as its first broadcast.
        assertEquals("com.almero.app.safebox.backup.ok", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void theCancelButtonStopsTheCopyAndRemovesThePartialFile() throws Exception {
        String x = recording(outside, "x.amr");
        // The copy's partial file is a pipe here: the copy waits in opening it until the test reads.
        File partial = new File(box, "temp");
        // Needs a Unix-like system with mkfifo. Opening a FIFO for writing blocks until some
        // reader opens it.
        new ProcessBuilder("mkfifo", partial.getPath()).start().waitFor();
        // Started without await, so the worker thread sits blocked opening the partial file.
        VRTransferService service = Robolectric.buildService(VRTransferService.class,
                transferIntent(1, list(x), list(box.getPath()))).create().startCommand(0, 1).get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Clicking the cancel button on the progress notification records a service start instead
        // of running it, so the next line delivers that Intent by hand with start id 2.
        shadowOf(notifications).getNotification(R.layout.notification_layout).contentView
                .apply(app, null).findViewById(R.id.noti_cancel_img).performClick();

        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Opening the pipe for reading lets the blocked copy continue, so it can see the cancel
        // and give up.
        new FileInputStream(partial).close();
        Start.await(service);

        assertEquals("Transfer canceled: 0 completed, 1 failed (canceled)", completion());
        // The box is empty, which shows that even the pipe, as the partial file, was removed.
        assertArrayEquals(new String[0], box.list());
        assertTrue(new File(x).exists());
    }

    @Test
    public void aCancelBetweenTwoFilesEndsAsCanceled() throws Exception {
        String x = recording(outside, "x.amr");
        CountDownLatch atFirstFile = new CountDownLatch(1);
        CountDownLatch canceled = new CountDownLatch(1);
        // Robolectric writes each log line through this stream. When the worker logs the line for
        // its first file, it signals the test and then waits until the cancel has been sent.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) { // holds the transfer at its first file
            @Override
            public void println(String line) {
                if (line.contains("run : count = 0")) {
                    atFirstFile.countDown();
                    try {
                        canceled.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        };
        VRTransferService service = Robolectric.buildService(VRTransferService.class,
                transferIntent(1, list(outside + "/none.amr", x), list(box.getPath()))).create().startCommand(0, 1).get();
        atFirstFile.await();

        service.onStartCommand(new Intent("ACTION_SERVICE_CANCEL"), 0, 2); // the first file fails, no copy sees the cancel
        canceled.countDown();
        // Setting the stream back to null stops later log lines from passing through the hook.
        ShadowLog.stream = null;
        Start.await(service);

        // The missing first file and the second file, skipped because of the cancel, both count as
        // failed, and the reason becomes canceled.
        assertEquals("Transfer canceled: 0 completed, 2 failed (canceled)", completion());
        assertTrue(new File(x).exists());
    }

    @Test
    public void restoreStopCancelsTheTransferAndSaysStop() {
        // With empty lists there is nothing to transfer; RESTORE with STOP should only start a
        // cancel and broadcast the stop action, so no await is needed.
        Intent stop = transferIntent(1, list(), list()).putExtra("RESTORE", true).putExtra("STOP", true);

        Robolectric.buildService(VRTransferService.class, stop).create().startCommand(0, 1);

        assertEquals("ACTION_SERVICE_CANCEL", shadowOf(app).getNextStartedService().getAction());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.almero.app.safebox.backup.stop", broadcast.getAction());
        assertEquals("voice", broadcast.getStringExtra("app"));
    }

    @Test
    public void theStopActionAndARestartStopTheServiceAndClearItsNotifications() throws Exception {
        VRTransferService service = transfer(transferIntent(1, list(recording(outside, "x.amr")), list(box.getPath())));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // After a finished transfer, only the completion notification remains.
        assertEquals(1, shadowOf(notifications).size());

        service.onStartCommand(new Intent("ACTION_SERVICE_STOP"), 0, 2);

        assertEquals(0, shadowOf(notifications).size());
        // A fresh service given a null Intent, as a restarted service can be, is expected to stop
        // itself.
        VRTransferService restarted = Robolectric.buildService(VRTransferService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        VRTransferService running = Robolectric.buildService(VRTransferService.class,
                transferIntent(1, list(outside + "/none.amr"), list(box.getPath()))).create().startCommand(0, 1).get();
        running.onStartCommand(new Intent("ACTION_SERVICE_STOP"), 0, 2); // with its progress updates still queued
        // Running a second of queued work checks that progress updates from the stopped transfer
        // do not post a notification again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void removingTheTaskClearsItsNotifications() throws Exception {
        VRTransferService service = transfer(transferIntent(1, list(recording(outside, "x.amr")), list(box.getPath())));

        // Removing the app's task must clear the completion notification as well.
        service.onTaskRemoved(new Intent());

        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
