/*
 * Moves voice recording files between the media store and a safe-box directory as a started
 * Android service. The copying runs on a background thread while the main thread shows progress
 * and result notifications. onStartCommand reads the file and directory lists from the intent,
 * builds the ongoing notification and launches mVRThread, which calls copyToDirectory once per
 * file. The worker writes size, fileSize, file_count and destFilename, and mProgressHandler reads
 * them every 100 ms to redraw the notification. A cancel intent sets the volatile mStop, which
 * ends both the byte copy and the file loop; the worker then posts a complete, failed or cancel
 * message, and the handler swaps in the completion notification and stops the service.
 */
package com.almero.app.voicetransferservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.StatusBarManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VRTransferService extends Service {
    /**
     * Label info for notification, toast
     **/
    private RemoteViews notiRemoteView;
    private Notification mNotification;

    private Notification mNotificationComplete;

    /**
     * Set from the RESTORE extra; when true, the worker broadcasts an ok or fail result tagged
     * "app"="voice" after the run, and together with mRestoreStop it turns the start request into
     * a cancel request.
     */
    private boolean mRestore;
    private boolean mRestoreStop;

    private NotificationManager mNotiMgr;
    /**
     * Source paths and destination directories, indexed together by the worker; a list with one
     * entry is reused for every index.
     */
    private ArrayList<String> mSelectedFileList = new ArrayList<String>();
    private ArrayList<String> mNewDirectoryList = new ArrayList<String>();

    /**
     * Compared with the import and export constants in copyToDirectory and updateToastPopup; any
     * other value copies the file without database changes or a start toast.
     */
    private int mTransMode;
    private int mTotalListCount;
    /**
     * Layout resource IDs double as notification IDs, keeping the ongoing and completion
     * notifications distinct so each can be canceled on its own.
     */
    private final int NOTIFICATION_ID = R.layout.notification_layout;
    private final int NOTIFICATION_COMPLETE_ID = R.layout.notification_complete;
    private Toast mToast = null;

    private final String RESTORE_OK = "com.almero.app.safebox.backup.ok";
    private final String RESTORE_FAIL = "com.almero.app.safebox.backup.fail";
    private final String RESTORE_STOP = "com.almero.app.safebox.backup.stop";

    /**
     * Built with no looper argument, so it binds to the thread that creates the service and
     * notification updates run there even though the worker posts the messages. START draws once
     * and schedules the first UPDATE after 300 ms. Each UPDATE reschedules itself 100 ms later, so
     * the redraw loop ends only when a terminal message removes pending UPDATEs.
     */
    private Handler mProgressHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VRTransConst.HANDLER_TRANSFER_CANCEL:
                case VRTransConst.HANDLER_TRANSFER_FAILED:
                case VRTransConst.HANDLER_TRANSFER_COMPLETE:
                    log("COMPLETE or CANCEL or FAILED");
                    // Dropping queued redraws first keeps an UPDATE from reposting the ongoing
                    // notification after it is canceled on the next line.
                    mProgressHandler.removeMessages(VRTransConst.HANDLER_PROGRESS_UPDATE);
                    mNotiMgr.cancel(NOTIFICATION_ID);
                    setNotificationComplete(msg.what);
                    stopSelf();
                    break;
                case VRTransConst.HANDLER_PROGRESS_START:
                    updateNotification();
                    mProgressHandler.sendEmptyMessageDelayed(VRTransConst.HANDLER_PROGRESS_UPDATE, 300);
                    break;
                case VRTransConst.HANDLER_PROGRESS_UPDATE:
                    updateNotification();
                    mProgressHandler.sendEmptyMessageDelayed(VRTransConst.HANDLER_PROGRESS_UPDATE, 100);
                    break;
                default:
                    break;
            }
            // Runs for every message, but only START and FAILED produce a toast.
            updateToastPopup(msg.what);
        }
    };

    /**
     * Written by the worker thread and read by the handler on the main thread: size is bytes
     * copied of the current file, fileSize its length, file_count the files fully moved, count the
     * index being processed.
     */
    private long size = 0;
    private int count = 0;
    private int file_count = 0;
    private int totalcount = 0;
    private int fileSize = 0;
    private String destDirectory = null;
    private String destFilename = null;
    private String filepath = null;
    /**
     * Volatile so the worker sees a cancel raised by onStartCommand on the main thread.
     */
    private volatile boolean mStop = false;

    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestory()");
    }

    /**
     * Collapses the status bar, stops the service, clears every notification and drops the
     * handler; with mProgressHandler null, the worker's null checks suppress its final result
     * message.
     */
    private void StopService() {
        log("StopService()");

        StatusBarManager mStateBarMgr = (StatusBarManager) getSystemService(Context.STATUS_BAR_SERVICE);
        mStateBarMgr.collapsePanels();

        stopSelf();
        if (mNotiMgr != null) {
            mNotiMgr.cancelAll();
            mNotiMgr = null;
        }
        if(notiRemoteView !=null)
            notiRemoteView = null;
        if(mProgressHandler !=null){
            mProgressHandler.removeCallbacksAndMessages(null);
            mProgressHandler = null;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Clears the progress and completion notifications when the app's task is removed.
        mNotiMgr.cancelAll();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A request without an intent or action carries no work, so the service shuts down and
        // asks not to be restarted.
        if (intent == null || intent.getAction() == null) {
            mToast = Toast.makeText(new ContextThemeWrapper(getApplicationContext(), 16974597), "error", Toast.LENGTH_SHORT);
            log("onStartCommand : Restart Service??");
            StopService();
            return Service.START_NOT_STICKY;
        }

        // One toast is created here and later retargeted through setText in showToast, so start
        // and failure messages reuse it.
        mToast = Toast.makeText(new ContextThemeWrapper(getApplicationContext(), 16974597), R.string.export_start, Toast.LENGTH_SHORT);
        mNotiMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the completion notification left by an earlier run before a new one starts.
        mNotiMgr.cancel(NOTIFICATION_COMPLETE_ID);

        log("onStartCommand : action = " + intent.getAction() + ", flags = " + flags + ", startId = " + startId);

        if (intent.getAction().equals("com.almero.app.voicetransferservice")) {
            mTransMode = intent.getIntExtra("TRANSMODE", 0);
            mSelectedFileList = intent.getStringArrayListExtra("FILELIST");
            mNewDirectoryList = intent.getStringArrayListExtra("DIRECTORYLIST");
            mRestore = intent.getBooleanExtra("RESTORE", false);
            mRestoreStop = intent.getBooleanExtra("STOP",false);

            // Restore-stop sends ACTION_SERVICE_CANCEL to this same service through a
            // PendingIntent, so it arrives as a separate onStartCommand that sets mStop for a
            // running transfer, then broadcasts RESTORE_STOP. If send throws CanceledException,
            // execution falls through and starts a transfer with the received lists.
            if(mRestore && mRestoreStop){
                PendingIntent pendingCancle;
                try {
                    Intent intentStop = new Intent(this, VRTransferService.class);
                    intentStop.setAction("ACTION_SERVICE_CANCEL");
                    pendingCancle = PendingIntent.getService(this, 0, intentStop, 0);
                    pendingCancle.send();

                    Intent intentSecretbox = new Intent(RESTORE_STOP);
                    intentSecretbox.putExtra("app", "voice");
                    sendBroadcast(intentSecretbox);
                    return START_STICKY_COMPATIBILITY;
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }

            // Denominator for the "(done/total)" text and the percentage in updateNotification.
            mTotalListCount = mSelectedFileList.size();
            setNotification();
            startTransferThread();
            // HANDLER_TRANSFER_START is never posted to the handler, so the start toast is shown
            // directly here.
            updateToastPopup(VRTransConst.HANDLER_TRANSFER_START);
        } else if (intent.getAction().equals("ACTION_SERVICE_CANCEL")) {
            // Only raises the flag; the worker notices it at its next read chunk or before its
            // next file and posts the cancel message itself.
            mStop = true;
            return START_NOT_STICKY;
        } else if (intent.getAction().equals("ACTION_SERVICE_STOP")) {
            StopService();
            return START_NOT_STICKY;
        }

        Log.d("VoiceTransferService","EF63 Created 2014.01.22");
        // Transfer requests and unrecognized actions return START_REDELIVER_INTENT, so if the
        // process is killed the system restarts the service with the same intent.
        return Service.START_REDELIVER_INTENT;
    }


    /**
     * Counters are reset so the first drawing shows "(0/N)" and an empty bar before the worker
     * begins.
     */
    private void setNotification() {
        notiRemoteView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        mNotification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.secretbox)
                .setOngoing(true)
                .build();
        mNotification.contentView = notiRemoteView;
        file_count = 0;
        destFilename = null;
        size = 0;
        fileSize = 0;
        updateNotification();
    }

    /**
     * Tapping the cancel image delivers ACTION_SERVICE_CANCEL to this service's onStartCommand.
     */
    private void initCancelButton() {
        // Cancel Button
        Intent intent = new Intent(this, VRTransferService.class);
        intent.setAction("ACTION_SERVICE_CANCEL");
        PendingIntent pendingCancle = PendingIntent.getService(this, 0, intent, 0);
        notiRemoteView.setOnClickPendingIntent(R.id.noti_cancel_img, pendingCancle);
    }

    /**
     * The completion notification is auto-canceled when tapped; its title and text are filled by
     * updateNotificationCompleteCount.
     */
    private void setNotificationComplete(int state) {
        // Click Action
        Intent toIntent = new Intent();
        PendingIntent pending = PendingIntent.getActivity(this, 0, toIntent, toIntent.getFlags() | PendingIntent.FLAG_IMMUTABLE);
        final RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_complete);
        mNotificationComplete = new Notification.Builder(this)
                .setSmallIcon(R.drawable.secretbox)
                .setContentIntent(pending)
                .setContent(remoteView)
                .setAutoCancel(true)
                .build();
        updateNotificationCompleteCount(state);
    }

    /**
     * A fresh RemoteViews is built on every call and replaces the notification's content, so the
     * cancel button must be reattached each time. Example: file_count 3 of 15 shows "(3/15)" and
     * "20%", and 1024 of 4096 bytes copied sets the bar to 25.
     */
    public void updateNotification() {
        notiRemoteView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        mNotification.contentView = notiRemoteView;
        initCancelButton();
        mNotification.contentView.setTextViewText(R.id.noti_state, getResources().getString(R.string.noti_transfer_state_ing));

        // file count (A/B) -> ex) (2/15)
        String cnt = "(" + String.format("%d", file_count) + "/" + mTotalListCount + ")";
        mNotification.contentView.setTextViewText(R.id.noti_count, cnt);

        // file count percent
        mNotification.contentView.setTextViewText(R.id.noti_pecent, String.format("%d", (file_count * 100) / mTotalListCount) + "%");

        // title
        if (destFilename != null) {
            // destFilename keeps a leading slash, such as "/rec.m4a"; cutting after the last slash
            // leaves "rec.m4a".
            int startPoint = destFilename.lastIndexOf("/");
            String filename = destFilename.substring((startPoint + 1));
            mNotification.contentView.setTextViewText(R.id.noti_title, filename);
        }
        // file progress bar
        int progress = 0;
        // The bar stays at 0 until the first chunk of the current file has been copied.
        if (size != 0)
            progress = (int) ((size * 100) / fileSize);
        mNotification.contentView.setProgressBar(R.id.noti_progress_bar, 100, progress, false);

        mNotiMgr.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * failcount counts every file not moved, including files never reached. Example: 15 requested
     * and canceled after 12 gives the completed text for 12, the failed text for 3, then the
     * canceled text. COMPLETE shows only the completed count, since it is sent only when
     * file_count equals the total.
     */
    public void updateNotificationCompleteCount(int state) {
        String title = null;
        String result = null;

        Resources mResources = getResources();
        int failcount = mTotalListCount - file_count;
        String comFormat = mResources.getString(R.string.transfer_count_completed);
        String failFormat = mResources.getString(R.string.transfer_count_failed);

        if (state == VRTransConst.HANDLER_TRANSFER_CANCEL) {
            title = mResources.getString(R.string.noti_transfer_state_cancel);
            result = String.format(comFormat, file_count) + String.format(failFormat, failcount) + mResources.getString(R.string.canceled);
        } else if (state == VRTransConst.HANDLER_TRANSFER_FAILED) {
            title = mResources.getString(R.string.noti_transfer_state_failed);
            result = String.format(comFormat, file_count) + String.format(failFormat, failcount) + mResources.getString(R.string.failed);
        } else if (state == VRTransConst.HANDLER_TRANSFER_COMPLETE) {
            title = mResources.getString(R.string.noti_transfer_state_complete);
            result = String.format(comFormat, file_count);
        }

        mNotificationComplete.contentView.setTextViewText(R.id.noti_complete_title, title);
        mNotificationComplete.contentView.setTextViewText(R.id.noti_complete_text, result);
        mNotiMgr.notify(NOTIFICATION_COMPLETE_ID, mNotificationComplete);
    }

    /**
     * Worker body: processes files in list order and reports one terminal message to the handler.
     */
    Runnable mVRThread = new Runnable() {

        @Override
        public void run() {
            size = 0;
            count = 0;
            file_count = 0;
            totalcount = mSelectedFileList.size();
            log("run : total = " + totalcount);
            while (count < totalcount ) {
                // A cancel seen between files clears the flag and leaves with count below
                // totalcount, which routes to the cancel branch after the loop.
                if(mStop){
                    mStop = false;
                    break;
                }
                // One destination directory applies to every file; otherwise the directory list is
                // indexed in step with the file list.
                if( 1 == mNewDirectoryList.size() ) {
                    destDirectory = mNewDirectoryList.get(0);
                }else {
                    destDirectory = mNewDirectoryList.get(count);
                }
                if(1 == mSelectedFileList.size()){
                    filepath = mSelectedFileList.get(0);
                }else {
                    filepath = mSelectedFileList.get(count);
                }
                log("run : count = " + count + " file = " + mSelectedFileList.get(count));
                // The return value is ignored; success shows only through file_count.
                copyToDirectory(getApplicationContext(), filepath, destDirectory, mTransMode);
                count++;
            }

            // 전체 Transfer가 다 끝났을 경우
            if (count == totalcount && !mStop && mProgressHandler != null) {
                // 요청된 파일이 성공적으로 다 백업된 경우
                if (file_count == totalcount) {
                    // Reached when every index was processed without a cancel: all files moved
                    // means COMPLETE plus RESTORE_OK when restoring.
                    mProgressHandler.sendEmptyMessage(VRTransConst.HANDLER_TRANSFER_COMPLETE);
                    if(mRestore) {
                        Intent intent = new Intent(RESTORE_OK);
                        intent.putExtra("app", "voice");
                        sendBroadcast(intent);
                    }
                } else {
                    // At least one file failed, so the handler shows the failed notification and
                    // toast, and a restore caller gets RESTORE_FAIL.
                    mProgressHandler.sendEmptyMessage(VRTransConst.HANDLER_TRANSFER_FAILED);
                    if(mRestore) {
                        Intent intent = new Intent(RESTORE_FAIL);
                        intent.putExtra("app", "voice");
                        sendBroadcast(intent);
                    }
                }
            } else if (mProgressHandler != null) { // canceled, during a file or between two
                // Also covers a cancel during the last file: copyToDirectory returns with mStop
                // still true, count reaches totalcount and the !mStop test sends the run here.
                mProgressHandler.sendEmptyMessage(VRTransConst.HANDLER_TRANSFER_CANCEL);
            }
        }
    };

    /**
     * mStop is cleared so a cancel from an earlier run cannot stop this one, and the first
     * progress message is queued before the worker starts.
     */
    private void startTransferThread() {
        mStop = false;
        mProgressHandler.sendEmptyMessage(VRTransConst.HANDLER_PROGRESS_START);
        new Thread(mVRThread).start();
    }

    /**
     * Copy the selected item to the destination directory.
     *
     * @param oldFilePath
     * @param destDirPath
     */
    public int copyToDirectory(Context context, String oldFilePath, String destDirPath, int transMode) {
        int readn = 0;
        final int BUF_SIZE = 2048;
        File old_file = new File(oldFilePath);
        File dest_dir = new File(destDirPath);

        byte data[] = new byte[BUF_SIZE];
        BufferedOutputStream o_stream = null;
        BufferedInputStream i_stream = null;

        // Returns -1 for any failure and 0 after a file is moved.
        if (oldFilePath == null || destDirPath == null)
            return -1;

        int lastSlash = oldFilePath.lastIndexOf("/");
        // Keeps the leading slash, so "/sdcard/Voice/rec.m4a" yields "/rec.m4a", which is appended
        // straight to the directory path below.
        destFilename = oldFilePath.substring(lastSlash, oldFilePath.length());

        log("copyToDirectory = START");
        log("destDirPath = " + destDirPath);
        if (old_file.exists() && old_file.isFile()) {
            // A destination on the external SD path that does not exist is replaced by
            // VRTransConst.mDataPath1.
            if (destDirPath.startsWith(VRTransConst.mExternalSDCardPath) &&
                    dest_dir.exists() == false) {
                dest_dir = new File(VRTransConst.mDataPath1);

            }

            if (!dest_dir.exists()) {
                if (!dest_dir.mkdirs()) {
                    log("Fail make directory");
                    return -1;
                } else {
                    // The second argument true limits each new directory permission to the owner.
                    dest_dir.setReadable(true, true);// owner only
                    dest_dir.setWritable(true, true);// owner only
                    dest_dir.setExecutable(true, true);// owner only
                }
            }
            if (!dest_dir.isDirectory() || !dest_dir.canWrite())
                return -1;

            // Data goes to a fixed "temp" file and is renamed only after the whole source is read,
            // so a stopped or failed copy never sits under the final name; the temp file is
            // deleted on those paths.
            File dest_temp_file = new File(dest_dir.getAbsolutePath() + "/temp");
            File dest_file = new File(dest_dir.getAbsolutePath() + destFilename);

            if (dest_file.exists()) {
                // On a name clash VRTransferUtil.getNewFileName supplies another name, and
                // destFilename is updated so the notification title shows it.
                destFilename = VRTransferUtil.getNewFileName(dest_dir.getAbsolutePath(), destFilename);
                dest_file = new File(dest_dir.getAbsolutePath() + destFilename);
            }

            try {

                // Push to the temporary file.
                o_stream = new BufferedOutputStream(new FileOutputStream(dest_temp_file));
                i_stream = new BufferedInputStream(new FileInputStream(old_file));
                size = 0;
                int progress = -1;
                // Narrowed to int and used as the divisor for progress here and in
                // updateNotification.
                fileSize = (int) old_file.length();

                // Ends at end of file, leaving readn at -1, or when mStop is raised, leaving readn
                // at the last chunk size.
                while (!mStop && (readn = i_stream.read(data, 0, BUF_SIZE)) != -1) {
                    o_stream.write(data, 0, readn);
                    size += readn;
                    int ps = (int) ((size * 100) / fileSize);
                    if (((ps % 4) == 0) && (progress != ps)) {
                        progress = ps;
                    }
                }

                // readn -1 means the whole source was read; otherwise a cancel stopped the copy
                // and the temp file is removed.
                if (readn == -1) {
                    dest_temp_file.setReadable(true, true);
                    dest_temp_file.setWritable(true, true);
                    dest_temp_file.setExecutable(true, true);
                    o_stream.flush();
                    // A failed rename deletes the temp file and returns before file_count grows,
                    // so the file counts as failed.
                    if (!dest_temp_file.renameTo(dest_file)) {
                        dest_temp_file.delete();
                        return -1;
                    }

                    // Into the safe box: register there and drop from the media store
                    if (transMode == VRTransConst.INTENT_EXTRA_TRANSMODE_IMPORT) {
                        // The copy is registered in the safe-box database, then the source file
                        // and its media store row, matched on the DATA column, are deleted.
                        VRTransferUtil.insertToSafeBoxDB(context, oldFilePath,dest_file.getAbsolutePath(), destFilename);
                        old_file.delete();
                        String where = MediaStore.Audio.Media.DATA + "=?";
                        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, new String[] { oldFilePath });
                    }
                    // Back to the media store: register there and drop from the safe box
                    else if (transMode == VRTransConst.INTENT_EXTRA_TRANSMODE_EXPORT) {
                        // The source is removed from the safe-box database and disk even if the
                        // media store insert failed; in that case a media scan of the new file is
                        // started instead.
                        boolean mediaStoreInsertSuccess = VRTransferUtil.insertToMediaStoreDB(context, oldFilePath);
                        VRTransferUtil.deleteFromSafeBoxDB(context, oldFilePath);
                        old_file.delete();
                        if(!mediaStoreInsertSuccess) {
                            new VRTransferMediaScan(context, dest_file.getAbsolutePath(), false);
                        }
                    }

                    // The only place a file counts as done, after the rename and database steps.
                    file_count++;
                    log("copyToDirectory = SUCCESS");
                } else {
                    dest_temp_file.delete();
                    log("copyToDirectory = FAIL");
                }

                // A cancel arriving after the last read still returns -1, though the file was
                // already moved and counted.
                if(mStop) {
                    return -1;
                }
            } catch (FileNotFoundException e) {
                Log.e("FileNotFoundException", e.getMessage());
                dest_temp_file.delete();
                return -1;
            } catch (IOException e) {
                Log.e("IOException", e.getMessage());
                dest_temp_file.delete();
                return -1;
            } catch (Exception e) {
                dest_temp_file.delete();
                e.printStackTrace();
                return -1;
            } finally {
                // Close errors are only printed, so the return values chosen in the try and catch
                // blocks stand.
                try {
                    try {
                        if (o_stream != null) {
                            o_stream.flush();
                        }
                    } finally {
                        if (i_stream != null) {
                            i_stream.close();
                        }
                        if (o_stream != null) {
                            o_stream.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * START picks the export or import text from mTransMode, FAILED shows the failure text, and
     * other states show nothing.
     */
    private void updateToastPopup(int state) {
        if (state == VRTransConst.HANDLER_TRANSFER_START) {
            if (mTransMode == VRTransConst.INTENT_EXTRA_TRANSMODE_EXPORT) {
                showToast(R.string.export_start);
            } else if (mTransMode == VRTransConst.INTENT_EXTRA_TRANSMODE_IMPORT) {
                showToast(R.string.import_start);
            }
        } else if (state == VRTransConst.HANDLER_TRANSFER_FAILED) {
            showToast(R.string.transfer_failed);
        }
    }

    private void showToast(int msg) {
        // mToast stays null until onStartCommand runs, and then no toast is shown.
        if (mToast != null) {
            mToast.setText(msg);
            mToast.show();
        }
    }

    /**
     * Writes to the log only when VRTransConst.DEBUG is set, under the shared tag plus " :
     * Service".
     */
    private void log(String msg) {
        String TAG = VRTransConst.TAG + " : Service";
        if (VRTransConst.DEBUG) {
            Log.i(TAG, msg);
        }
    }

}
