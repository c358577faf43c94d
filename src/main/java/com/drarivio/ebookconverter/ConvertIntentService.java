/*
 * Queues files for online conversion and tracks external downloads as an IntentService. The static
 * starters store the application object in a static field and send an action intent.
 * onHandleIntent turns each path into a FileItem in pendingFiles, and processIfIdle runs
 * convertPending. convertPending turns pending items into jobs in the app's job list, checks the
 * server, then uploads each job in state add or run, one at a time with a bounded retry. Most
 * steps send four update broadcasts, and updateNotification posts a summary built from job states
 * and the converting flag.
 */
package com.drarivio.ebookconverter;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.drarivio.imageconverter.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConvertIntentService extends IntentService {
    /**
     * Set by each static starter. Service methods dereference it, so a starter must have run in
     * this process first.
     */
    private static ConverterApp app;

    private List<FileItem> pendingFiles = new ArrayList<>();
    private boolean converting = false;
    private int notificationId = 1;

    public ConvertIntentService() { super("ConvertIntentService"); }

    public static void startConvert(Context context, ArrayList<String> files, String targetFormat) {
        // The context must be a ConverterApp, otherwise this cast throws.
        app = (ConverterApp) context;
        Intent intent = new Intent(context, ConvertIntentService.class);
        intent.setAction(".action.START_CONVERT");
        intent.putExtra(".extra.FILES", files);
        // This stores the list under the same key as the previous line, and onHandleIntent reads
        // it back with getStringArrayListExtra.
        intent.putStringArrayListExtra(".extra.FILES", files);
        intent.putExtra(".extra.FORMATS", targetFormat);
        Log.d("STARTER", "context.startService(intent)");
        context.startService(intent);
    }

    public static void startExternalDownload(Context context) {
        app = (ConverterApp) context;
        Intent intent = new Intent(context, ConvertIntentService.class);
        intent.setAction(".action.EXTERNAL_DOWNLOAD");
        context.startService(intent);
    }

    public static void initAndRun(Context context, String downloadPath) {
        app = (ConverterApp) context;
        app.logMenuClick(downloadPath);
    }

    private void removeTask(ConversionModel task) {
        // Only the first path entry with a matching uri is removed. The break right after removal
        // stops the for-each from iterating the modified list.
        for (ConversionModel queued : app.getPathList()) {
            if (queued.getUri().equals(task.getUri())) {
                app.getPathList().remove(queued);
                sendUpdateBroadcasts();
                break;
            }
        }
        // The uri list is cleared of this uri whether or not a path entry matched.
        app.getUriList().remove(task.getUri());
        sendUpdateBroadcasts();
    }

    private void waitForDownloads() {
        boolean hasDownloading;
        // Polls once a second while any job stays enqueued. A job whose file now exists is cleared
        // in that pass but still sets hasDownloading, so one more pass runs before the loop exits.
        do {
            sendUpdateBroadcasts();
            SystemClock.sleep(1000);
            hasDownloading = false;
            for (ConversionModel task : app.getJobs()) {
                if (task.isEnqueued()) {
                    if (new File(task.getFilePath()).exists()) {
                        task.setEnqueued(false);
                        task.setDownloadFailed(false);
                        sendUpdateBroadcasts();
                    }
                    hasDownloading = true;
                }
            }
        } while (hasDownloading);
        sendUpdateBroadcasts();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26. The id must match the one used by the
        // builder in updateNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "OnlineConverter";
            NotificationChannel ch = new NotificationChannel("ChannelConverter", name, NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Notifications");
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    private void processIfIdle() {
        // When a pass is already marked running, the new items stay in pendingFiles until
        // convertPending next runs.
        if (converting) return;
        convertPending();
    }

    private void onTaskFinished(ConversionModel task) {
    }

    public void sendUpdateBroadcasts() {
        sendBroadcast(new Intent("fragmentupdater"));
        sendBroadcast(new Intent("fragmentfiles"));
        sendBroadcast(new Intent("fragmentmain"));
        sendBroadcast(new Intent("update_menu"));
    }

    public void convertPending() {
        // While true, updateNotification shows progress text and processIfIdle skips.
        converting = true;
        String downloadPath = app.getDownloadDir();
        String script = ConverterApp.getUploadPage();

        // Each item becomes a job that copies the UI settings held by app at this moment.
        // fileItem.name carries the target format from the intent.
        for (FileItem fileItem : pendingFiles) {
            ConversionModel task = new ConversionModel(fileItem.uri);
            task.setOutputFormat(fileItem.name);
            task.setPageRangeEnabled(app.getPageRangeCheckBox().isChecked());
            task.setPageRange(app.getPageRangeEditText().getText().toString());
            task.setAuthor(app.getAuthorEditText().getText().toString());
            task.setEbookTarget(app.getTargetFormat());
            task.setTitle(app.getTitleEditText().getText().toString());
            task.setCoverEnabled(app.getCoverCheckBox().isChecked());
            task.setCoverPath(app.getCoverPath());
            task.setHeuristicsEnabled(app.isHeuristicsEnabled());
            task.setRemoveFirstImage(app.isRemoveFirstImage());

            // A job with the same uri string is replaced, so resubmitting a file does not
            // duplicate it. The new job goes to the end of the list.
            for (ConversionModel existing : app.getJobs()) {
                if (existing.getUri().toString().equals(fileItem.uri.toString())) {
                    app.getJobs().remove(existing);
                    break;
                }
            }
            app.getJobs().add(task);
        }
        // Cleared so that a later pass does not rebuild these jobs.
        pendingFiles.clear();

        sendUpdateBroadcasts();

        OnlineConverter converter = new OnlineConverter(downloadPath, script);
        converter.setService(this);

        // When the server is unreachable, every job is ended, not only the new ones. Because
        // started is false, they count as errors in the notification.
        if (!converter.isServerAvailable()) {
            converting = false;
            for (ConversionModel task : app.getJobs()) {
                task.setStarted(false);
                task.setState(ConversionModel.ConversionState.end);
                task.clearPending();
                updateNotification();
            }
            return;
        }

        // Only newly added jobs move to run. Jobs in other states keep their state.
        for (ConversionModel task : app.getJobs()) {
            if (task.getState() == ConversionModel.ConversionState.add) {
                task.setState(ConversionModel.ConversionState.run);
            }
        }

        if (app.getJobs().size() > 0) updateNotification();

        // after each handled task the list is scanned again from the start
        boolean running = true;
        while (running) {
            // The loop ends when a full scan finds no job in add or run. Each handled job leaves
            // those states, either as end or, for oversize files, as file_oversize.
            running = false;
            for (ConversionModel task : app.getJobs()) {
                boolean isDemo = ConverterApp.isDemo();
                // The limit is in megabytes. For example, a limit of 10 gives 10485760 bytes, and
                // a larger file becomes file_oversize, so the check below skips it.
                if (isDemo && task.getFileSize() > ConverterApp.getFileLimit() * 1024L * 1024L) {
                    task.setState(ConversionModel.ConversionState.file_oversize);
                }
                if (task.getState() != ConversionModel.ConversionState.add &&
                    task.getState() != ConversionModel.ConversionState.run) continue;

                // retry the upload until the attempt counter passes 1
                while (true) {
                    // The check uses the value before the increment: 0 and 1 allow an upload, and
                    // 2 or more stops. attempts is not reset here, so it keeps counting across
                    // retries of this job.
                    if (task.attempts++ > 1) {
                        task.setStarted(false);
                        // Both branches stop retrying; clearPending runs only when the network is
                        // unavailable.
                        if (app.isNetworkAvailable()) break;
                        task.clearPending();
                        break;
                    }

                    task.setState(ConversionModel.ConversionState.upload);
                    sendUpdateBroadcasts();

                    String[][] formatOptions = null;
                    // Only the image converter type sends options; other types upload with null.
                    if (ConverterApp.getConverterType().equals("image")) {
                        formatOptions = app.getToggleController().getFormatOptions(task.getOutputFormat());
                        if (app.getToggleController().isResizeEnabled()) {
                            String[][] resizeOptions = app.getToggleController().getResizeOptions();
                            if (formatOptions == null) {
                                formatOptions = resizeOptions;
                            } else {
                                // Rows from formatOptions come first, then the resize options. For
                                // example, 3 rows plus 2 rows gives 5. The preallocated inner
                                // arrays are replaced by references to the rows.
                                String[][] merged = new String[resizeOptions.length + formatOptions.length][2];
                                int i = 0;
                                for (String[] row : formatOptions) merged[i++] = row;
                                for (String[] row : resizeOptions) merged[i++] = row;
                                formatOptions = merged;
                            }
                        }
                    }

                    String responseId = converter.uploadFile(task, formatOptions);
                    // The downloadFailed flag records whether the converter reported a failure.
                    task.setDownloadFailed(converter.hasFailed());
                    // Every upload ends the job, so a retry through continue starts again from the
                    // upload state.
                    task.setState(ConversionModel.ConversionState.end);
                    sendUpdateBroadcasts();
                    Log.e("a", responseId);

                    // These responses remove the task from the path and uri lists and end its
                    // attempts.
                    if (responseId.equals("error;Terminated") ||
                        responseId.equals("error;filecorrupt") ||
                        responseId.equals("not support")) {
                        removeTask(task);
                        break;
                    }
                    // A non-empty response that does not start with error is either a retry signal
                    // or success. "not found file" retries with started false, "try" retries
                    // without touching started, and anything else counts as success.
                    if (responseId.length() != 0 && !responseId.startsWith("error")) {
                        if (responseId.equals("not found file")) {
                            task.setStarted(false);
                            continue;
                        }
                        if (responseId.equals("try")) {
                            continue;
                        }
                        task.setStarted(true);
                        app.getFeedbackPrompt().markPromptShown();
                        // removeTask removes the job only from the path and uri lists. The job
                        // stays in the job list with state end and started true, so it counts as a
                        // success.
                        removeTask(task);
                        break;
                    }
                    // An empty or error response marks the job as failed.
                    task.setStarted(false);
                    if (app.isNetworkAvailable()) break;
                    task.clearPending();
                    break;
                }

                // Breaking after one job restarts the scan from the first job.
                updateNotification();
                onTaskFinished(task);
                running = true;
                break;
            }
        }

        // Cleared before the final update so the notification switches from progress text to the
        // summary.
        converting = false;
        updateNotification();
    }

    public void updateNotification() {
        sendUpdateBroadcasts();
        // The broadcasts above are always sent. The notification is posted only when
        // isNotificationEnabled() returns true.
        if (!app.isNotificationEnabled()) return;

        int total = app.getJobs().size();
        int running = 0, success = 0, error = 0;

        // run counts as running, and end counts as success or error by isStarted. Other states
        // such as upload or file_oversize count only toward total.
        for (ConversionModel task : app.getJobs()) {
            switch (task.getState()) {
                case run:  running++;    break;
                case end:
                    if (task.isStarted()) success++;
                    else                  error++;
                    break;
            }
        }

        String body;
        // Any running job, or an active pass, gives progress text. Otherwise one success or more
        // shows the success count, and only with no successes is the error count shown. For
        // example, 3 successes and 1 error out of 5 shows the success text with 3 of 5.
        if (running != 0 || converting) {
            body = getString(R.string.notifi_process) + running + getString(R.string.notifi_of) + total + getString(R.string.notofi_files);
        } else {
            body = success > 0
                    ? getString(R.string.notifi_success) + success + getString(R.string.notifi_of) + total + getString(R.string.notofi_files)
                    : getString(R.string.notifi_error) + error + getString(R.string.notifi_of) + total + getString(R.string.notofi_files);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ChannelConverter");

        builder.setSmallIcon(R.mipmap.ic_launcher)
               .setContentTitle(ConverterApp.getAppName())
               .setContentText(body)
               .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The fixed id makes each call replace the same notification instead of adding another.
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created before any notification is posted from this service.
        createNotificationChannel();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();

        if (".action.START_CONVERT".equals(action)) {
            ArrayList<String> paths = intent.getStringArrayListExtra(".extra.FILES");
            for (String path : paths) {
                Log.d("STARTER", "onHandleIntent file " + path);
                Uri uri = Uri.parse(path);
                FileItem item = new FileItem();
                // Every path in one intent gets the same target format.
                item.name = intent.getStringExtra(".extra.FORMATS");
                item.uri  = uri;
                pendingFiles.add(item);
            }
            processIfIdle();

        } else if (".action.EXTERNAL_DOWNLOAD".equals(action)) {
            // This blocks the worker thread until polling ends, so intents that arrive later wait
            // behind it.
            waitForDownloads();
        }
    }
}
