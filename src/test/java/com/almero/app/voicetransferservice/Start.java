/*
 * Runs one transfer from start to finish and prints what a user would see afterwards. It registers
 * the two content providers, enters the input files in the media store unless exporting, and
 * starts VRTransferService with the Intent the safe box app sends. It then waits until the service
 * stops itself and prints the completion notification, the last toast, the broadcasts, what became
 * of each file and folder, and the rows of both tables. Mode, files, folders and the restore flag
 * come from system properties. VRTransferServiceTest reuses the static helpers.
 */
package com.almero.app.voicetransferservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.view.View;

import com.android.internal.os.BackgroundThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The README's start: does the phone's part around one transfer and prints what a person would see.
 * mvn -q test -Dtest=Start -Dmode=1 -Dfiles=/a/x.amr,/a/y.amr -Ddirs=/box [-Drestore=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * PhoneProviders picks its table only by authority, so any Uri with this authority reaches
     * safeboxvoicerec; the path segment is not looked at.
     */
    static final Uri SAFE_BOX_URI = Uri.parse("content://" + VRTransConst.SAFEBOX_VR_PACKAGE_STRING + "/safeboxvoicerec");

    /** Registers the media store and safe box stand-ins. */
    static void registerProviders() {
        // Both registrations must come before any scan or transfer, because the service and
        // MediaStore.scanFile reach both tables only through the content resolver.
        Robolectric.setupContentProvider(PhoneProviders.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProviders.class, VRTransConst.SAFEBOX_VR_PACKAGE_STRING);
    }

    /** The Intent the safe box app sends. */
    static Intent transferIntent(int mode, ArrayList<String> files, ArrayList<String> dirs) {
        return new Intent(VRTransConst.VRTRANSFER_SERVICE_ACTION)
                .putExtra(VRTransConst.INTENT_EXTRA_NAME_TRANSMODE, mode)
                .putStringArrayListExtra(VRTransConst.INTENT_EXTRA_NAME_FILELIST, files)
                .putStringArrayListExtra(VRTransConst.INTENT_EXTRA_NAME_DIRECTORYLIST, dirs);
    }

    /** Starts the service with the Intent and runs the phone's main loop until the service stops itself. */
    static VRTransferService transfer(Intent intent) throws InterruptedException {
        // startCommand passes flags 0 and start id 1. The service is expected to do its work off
        // the main thread, which is why await has to follow.
        return await(Robolectric.buildService(VRTransferService.class, intent).create().startCommand(0, 1).get());
    }

    static VRTransferService await(VRTransferService service) throws InterruptedException {
        // Polls at most 1000 times, each time sleeping 10 ms of real time and moving the paused
        // main looper 100 ms forward. That gives up after about 10 s of wall time (100 s of looper
        // time) and returns the service even if it never stopped.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A thread counts as the transfer's when a frame on its stack comes from a nested or
        // anonymous class of VRTransferService (class name with "$"). It is joined for up to 10 s
        // so that its last broadcast is recorded before the caller checks.
        for (Thread thread : Thread.getAllStackTraces().keySet()) { // the transfer's thread, still sending its broadcast
            if (Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().startsWith(VRTransferService.class.getName() + "$"))) {
                thread.join(10000);
            }
        }
        // Running the background looper lets a queued scan write its media store row before the
        // tables are read.
        shadowOf(BackgroundThread.getHandler().getLooper()).idle(); // a media scan still under way
        return service;
    }

    /** The title and text of the completion notification as its layout shows them. */
    static String completion() {
        Application app = RuntimeEnvironment.getApplication();
        // The notification is looked up by id, and the service is expected to use the layout id
        // R.layout.notification_complete as that id.
        RemoteViews views = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(R.layout.notification_complete).contentView;
        // Inflating the RemoteViews gives the text as the user would read it, for example
        // "Transfer complete: 1 completed".
        View view = views.apply(app, null);
        return ((TextView) view.findViewById(R.id.noti_complete_title)).getText() + ": "
                + ((TextView) view.findViewById(R.id.noti_complete_text)).getText();
    }

    /** Each row of the table at uri, one line a row. */
    static String rows(Uri uri) {
        StringBuilder out = new StringBuilder();
        // Sorting by _id keeps rows in insertion order, and try-with-resources closes the cursor
        // even if reading fails.
        try (Cursor cur = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, "_id")) {
            while (cur.moveToNext()) {
                for (int i = 0; i < cur.getColumnCount(); i++) {
                    // The first column is indented by two spaces and the others are separated by
                    // commas; getString turns numbers into text.
                    out.append(i == 0 ? "  " : ", ").append(cur.getColumnName(i)).append('=').append(cur.getString(i));
                }
                out.append('\n');
            }
        }
        return out.toString();
    }

    private static ArrayList<String> list(String property) {
        // If the property is unset, splitting the empty default gives a one-element list holding
        // an empty string, not an empty list.
        return new ArrayList<>(Arrays.asList(System.getProperty(property, "").split(",")));
    }

    @Test
    public void run() throws Exception {
        int mode = Integer.getInteger("mode", VRTransConst.INTENT_EXTRA_TRANSMODE_IMPORT);
        ArrayList<String> files = list("files");
        ArrayList<String> dirs = list("dirs");
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        registerProviders();
        // For import and copy, the inputs are scanned first so the service finds media store rows
        // to move or keep.
        if (mode != VRTransConst.INTENT_EXTRA_TRANSMODE_EXPORT) { // files in the safe box are hidden from the scanner
            for (String file : files) {
                MediaStore.scanFile(resolver, new File(file));
            }
        }

        // Boolean.getBoolean is true only when the restore property equals "true", ignoring case;
        // otherwise the restore extra is false.
        transfer(transferIntent(mode, files, dirs).putExtra("RESTORE", Boolean.getBoolean("restore")));

        System.out.println("notification: " + completion());
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        // The "app" extra is printed with each action, as restore result broadcasts carry it.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + broadcast.getAction() + " app=" + broadcast.getStringExtra("app"));
        }
        for (String file : files) {
            // A moved source is gone afterwards, while a copied one stays in place.
            System.out.println(file + (new File(file).exists() ? ": still there" : ": moved away"));
        }
        for (String dir : dirs) {
            System.out.println(dir + " holds: " + Arrays.toString(new File(dir).list()));
        }
        System.out.print("media store rows:\n" + rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
        System.out.print("safe box rows:\n" + rows(SAFE_BOX_URI));
    }
}
