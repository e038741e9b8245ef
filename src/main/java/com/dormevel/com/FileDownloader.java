/*
 * Processes download intents one at a time on the IntentService worker. onHandleIntent publishes a
 * fresh DefaultCancelToken in currentTask, broadcasts DOWNLOADING, runs download and reports the
 * outcome. onStartCommand and onDestroy cancel through currentTask from the main thread. download
 * polls the token before each buffer read, so a cancel takes effect within one read. Every
 * broadcast goes through broadcast, which copies the request's extras onto it.
 */
package com.dormevel.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI (http, https or file) to TO_PATH on the worker thread and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR by local broadcast, each carrying the request's
 * extras.
 */
public class FileDownloader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Non-null only while a download runs; volatile so the main thread sees the token the worker
     * set.
     */
    private volatile CancelToken currentTask;


    public FileDownloader() {
        super("FileDownloader");
    }


    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }

        super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel request reaches the running
     * download instead of waiting behind it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            if (currentTask != null) currentTask.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }


    private static final String ACTION_CANCEL = "com.dormevel.com.FileDownloader.action.CANCEL";

    private static final String ACTION_DOWNLOADING = "com.dormevel.com.FileDownloader.broadcast.DOWNLOADING";

    private static final String ACTION_PROGRESS = "com.dormevel.com.FileDownloader.broadcast.PROGRESS";

    private static final String ACTION_DOWNLOADED = "com.dormevel.com.FileDownloader.broadcast.DOWNLOADED";

    private static final String ACTION_CANCELLED = "com.dormevel.com.FileDownloader.broadcast.CANCELLED";

    private static final String ACTION_ERROR = "com.dormevel.com.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.dormevel.com.extra.FROM_URI";

    private static final String EXTRA_TO_PATH = "com.dormevel.com.extra.TO_PATH";

    private static final String EXTRA_ACCEPT_HEADER = "com.dormevel.com.extra.ACCEPT_HEADER";

    private static final String EXTRA_OVERWRITE = "com.dormevel.com.extra.OVERWRITE";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dormevel.com.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_PROGRESS_BYTES = "com.dormevel.com.extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES = "com.dormevel.com.extra.TOTAL_BYTES";

    private static final String EXTRA_ERROR_MESSAGE = "com.dormevel.com.extra.ERROR_MESSAGE";


    @Override protected void onHandleIntent(Intent intent) {
        // A cancel intent, handled in onStartCommand, broadcasts nothing here.
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction()))
        {
            // The worker keeps its own reference: onDestroy clears the field.
            CancelToken task = currentTask = new DefaultCancelToken();

            // Sent before any connection is opened, so a receiver learns of the start even when
            // the request then fails.
            broadcast(new Intent(ACTION_DOWNLOADING), intent);

            try {
                download(intent, task);

                // A cancelled copy returns normally from download, so the token alone decides
                // between CANCELLED and DOWNLOADED.
                broadcast(new Intent(task.isCancelled() ? ACTION_CANCELLED : ACTION_DOWNLOADED), intent);
            }
            catch (IOException exception) {
                // The exception's text, class name included, travels as ERROR_MESSAGE; an existing
                // file, a refused type and connection failures all end here.
                broadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, exception.toString()), intent);
            }

            // Cleared on both outcomes, so a late cancel has no running task to reach.
            currentTask = null;
        }
    }


    /**
     * Copies the response to TO_PATH, sending PROGRESS at most twice a second. An existing file is
     * kept unless OVERWRITE is set; a refused type is caught before the file is opened, and a
     * failed or cancelled copy deletes what it wrote.
     */
    private void download(Intent intent, CancelToken task) throws IOException {
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));

        // This check comes before connecting, so an existing file costs no network work.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            throw new IOException(file + " already exists");
        }

        // URL picks the protocol handler by scheme; the connection is made by getInputStream
        // below.
        URLConnection connection = new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
        String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

        // Must be set before getInputStream connects, since request properties cannot change after
        // connecting.
        if (accept != null) connection.setRequestProperty("Accept", accept);

        try (InputStream in = connection.getInputStream()) {
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            // Only the media type is compared, with parameters dropped: "text/html; charset=UTF-8"
            // becomes "text/html". The match is case-sensitive, and a response with no
            // Content-Type passes.
            if (type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }

            // Is -1 when the length is unknown, and is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            // Starting at zero makes the first read always send a PROGRESS, since the clock is far
            // past 500 ms.
            long progressTime = 0;
            byte[] buffer = new byte[8192];
            boolean complete = false;

            try (OutputStream out = new FileOutputStream(file)) {
                // The token is checked before each read, so a cancel ends the loop without reading
                // further; a buffer already read is written first.
                for (int n; !task.isCancelled() && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;

                    // Example: reads at 0, 200 and 600 ms after the last broadcast send at 0 and
                    // 600 and skip 200.
                    if (System.currentTimeMillis() - progressTime >= 500) {
                        progressTime = System.currentTimeMillis();
                        broadcast(new Intent(ACTION_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, bytes).putExtra(EXTRA_TOTAL_BYTES, total), intent);
                    }
                }

                // Set only when the loop ends normally; an exception from read or write leaves it
                // false.
                complete = !task.isCancelled();
            }
            finally {
                // try-with-resources closes the output stream before this finally runs, so the
                // file deleted is already closed.
                if (!complete) file.delete();
            }
        }
    }


    /**
     * Sends the broadcast with the request's extras added, so the receiver can match it to its
     * request.
     */
    private void broadcast(Intent broadcastIntent, Intent intent) {
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras overrides keys of the same name, so the request's extras win over
        // PROGRESS_BYTES, TOTAL_BYTES or ERROR_MESSAGE if the request carried them.
        broadcastIntent.putExtras(intent);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
