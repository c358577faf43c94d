/*
 * Holds the state of one ebook conversion job for a source file picked through a content Uri. The
 * constructor opens the Uri read-only to measure its size and resolve a display name, and marks
 * the job file_not_read when the size is zero. Other code then fills in the conversion options
 * (output format, page range, author, title, cover, heuristics) and moves progress and the
 * ConversionState forward through the setters. copyToTempFile copies a Uri's content into a file
 * in the app cache, and getCover uses it when the cover is itself a content Uri. The constructor,
 * copyToTempFile and the content branches of getCover and resolveDisplayName all use the static
 * appContext, so it must be set before any of them run.
 */
package com.drarivio.ebookconverter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConversionModel {
    private boolean finished = false;
    private boolean pageRangeEnabled = false;
    private boolean started;
    private boolean pending;
    private boolean paused;
    private boolean coverEnabled = false;
    private boolean removeFirstImage = false;
    private boolean downloadFailed = false;
    private boolean enqueued = false;
    private boolean heuristicsEnabled = false;
    private int progressPercent, progress;
    private long downloadSize, fileSize;
    private String downloadUrl;
    private String displayName;
    private String sourcePath;
    private String filePath; // file used in conversion
    private String outputName;
    private String outputFormat, trace; // trace: the last step that the upload or download reached
    private FileDescriptor fileDescriptor;
    private Uri uri;
    private int uploadProgress;
    private String pageRange = "";
    private String author = "";
    private String title = "";
    private String ebookTarget = "";
    /**
     * These options start as empty strings, so their getters return "" rather than null until set;
     * getCover treats an empty coverPath as "no cover".
     */
    private String coverPath = "";

    /**
     * Shared by every instance and by the static copyToTempFile; it is dereferenced without a null
     * check, so it must be assigned before the first model is built.
     */
    public static Context appContext;

    /**
     * Package-private counter that the constructor starts at 0.
     */
    int attempts;

    /**
     * The constructor sets only add and, for a zero-byte source, file_not_read; every other value
     * arrives through setState.
     */
    enum ConversionState {add, run, upload, convert, download, end, file_not_read, file_oversize}
    private ConversionState state;

    /**
     * Opens the Uri only long enough to read its size and name; a new model always starts pending,
     * not started and not paused.
     */
    public ConversionModel(Uri uri) {
        this.uri = uri;
        this.attempts = 0;
        state = ConversionState.add;

        // try-with-resources closes the ParcelFileDescriptor when the block ends; mode "r" asks
        // only for read access.
        try (ParcelFileDescriptor parcel = appContext.getContentResolver().openFileDescriptor(this.uri, "r")) {
            fileDescriptor = parcel.getFileDescriptor();
            // An invalid descriptor is only logged; the size is still measured from it below.
            if (!fileDescriptor.valid()) {
                Log.e("Model", "Not valid fd");
            }
            fileSize = measureSize(fileDescriptor);
            // measureSize also returns 0 when it cannot read the size, so both an empty file and
            // an unreadable one end up as file_not_read.
            if (fileSize == 0) {
                state = ConversionState.file_not_read;
            }
            displayName = resolveDisplayName(this.uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        started = false;
        paused = false;
        pending = true;
    }

    /** Creates copy of file specifies by URI to tempfile
     * Return null, if file not created or not copied whole
     * @param deleteOld - true, then delete all converter tempfiles, present in app cache
     * */
    public static File copyToTempFile(String uri, FileDescriptor fileDescriptor, boolean deleteOld) {
        File file = null;

        File cacheDir = appContext.getCacheDir();
        InputStream inputStream;
        DataInputStream dataInputStream;

        try {
            // createTempFile below names files with the "converter" prefix, so this sweep removes
            // earlier copies made by this method before a new one is written.
            if (deleteOld) {
                File files[] = cacheDir.listFiles();
                for (File savedFile : files) {
                    Log.e("Model", "cache " + savedFile.getName());
                    if (savedFile.getName().startsWith("converter")) {
                        savedFile.delete();
                    }
                }
            }

            // The source is reopened from the Uri string as a stream; the copy is read from that
            // stream.
            inputStream = appContext.getContentResolver().openInputStream(Uri.parse(uri));
            dataInputStream = new DataInputStream(inputStream);

            // creating temp file
            try {
                // With a null suffix, File.createTempFile uses ".tmp", so the name is "converter",
                // then a generated part, then ".tmp".
                file = File.createTempFile("converter", null, appContext.getCacheDir());

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Null is returned when no temp file exists, or when copying stops early on
            // IOException.
            if (file == null) {
                dataInputStream.close();
                return null;
            }

            // copying original file to temp
            FileOutputStream fOut = new FileOutputStream(file);
            int bytesRead;
            int writeLength = 0;
            // Copies in 1 KB chunks until read returns -1; for a 2500-byte source the reads return
            // 1024, 1024 and 452, so writeLength ends at 2500.
            byte[] buffer = new byte[1024];
            try {
                while ((bytesRead = dataInputStream.read(buffer)) > 0) {
                    fOut.write(buffer, 0, bytesRead);
                    writeLength += bytesRead;
                }
                fOut.flush();
                Log.e("Model", "Length write file:" + Integer.toString(writeLength) + ", filesize = " + Long.toString(file.length()));

            } catch (IOException e) {
                Log.e("Model", "Error while creating file " + e.getMessage());
                file.delete();
                file = null;
            }
            fOut.close();
            dataInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;
    }



    public boolean isCoverEnabled() {
        return coverEnabled;
    }

    public boolean isRemoveFirstImage() {
        return removeFirstImage;
    }


    boolean isEnqueued() {
        return enqueued;
    }

    boolean isFinished() {
        return finished;
    }

    boolean isPending() {
        return pending;
    }

    boolean isStarted() {
        return started;
    }

    void setProgress(int progress) {
        this.progress = progress;
    }

    public void setCoverPath(String coverName) {
        this.coverPath = coverName;
    }


    void setDownloadFailed(boolean downloadFailed) {
        this.downloadFailed = downloadFailed;
    }

    void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }

    void setAuthor(String author) {
        this.author = author;
    }

    public void setEbookTarget(String ebookTarget) {
        this.ebookTarget = ebookTarget;
    }

    void setTitle(String title) {this.title = title;}

    public void setHeuristicsEnabled(boolean heuristicsEnabled) {
        this.heuristicsEnabled = heuristicsEnabled;
    }

    void setPageRangeEnabled(boolean pageRangeEnabled) {
        this.pageRangeEnabled = pageRangeEnabled;
    }

    public void setCoverEnabled(boolean coverEnabled) {
        this.coverEnabled = coverEnabled;
    }

    public void setRemoveFirstImage(boolean removeFirstImage) {
        this.removeFirstImage = removeFirstImage;
    }

    void setEnqueued(boolean enqueued) {
        this.enqueued = enqueued;
    }


    void markFinished() {
        finished = true;
    }

    void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    void setPageRange(String pageRange) {
        this.pageRange = pageRange;
    }

    void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    void clearPending() {
        this.pending = false;
    }

    void setState(ConversionState newState) {
        this.state = newState;
    }

    int getProgress() {
        return progress;
    }

    void setTrace(String trace) {
        this.trace = trace;
    }

    int getProgressPercent() {
        return progressPercent;
    }

    void setStarted(boolean started) {
        this.started = started;
    }

    String getAuthor() {
        return author;
    }

    void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getEbookTarget() {
        return ebookTarget;
    }

    String getTitle() {
        return title;
    }

    /**
     * Returns null for an empty path, a directory, or a source of zero length. A content Uri is
     * copied into a fresh cache temp file on each call, and older copies are kept because
     * deleteOld is false. Any other string is used directly as a filesystem path.
     */
    public File getCover() {
        if (coverPath.length() <= 0) return null;

        File coverFile = null;

        if (coverPath.startsWith("content")) { // path is encoded in content://..
            Uri coverUri = Uri.parse(coverPath);

            FileDescriptor fileDescriptor;
            try (ParcelFileDescriptor parcel = appContext.getContentResolver().openFileDescriptor(coverUri, "r")) {
                fileDescriptor = parcel.getFileDescriptor();
                if (!fileDescriptor.valid()) {
                    Log.e("Model", "Not valid fd cover");
                    return null;
                }
                // A zero-byte cover is rejected before any copy is made.
                if (measureSize(fileDescriptor) == 0) return null;

                coverFile = copyToTempFile(coverPath, fileDescriptor, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            coverFile = new File(coverPath); // in usual case just get cover file by name

            if (coverFile.isDirectory()) return null;

            // File.length() is also 0 for a path that does not exist, so this check rejects
            // missing files as well as empty ones.
            if (coverFile.length() == 0) return null;
        }

        return coverFile;
    }

    public FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    /**
     * For content Uris the name comes from the provider's DISPLAY_NAME column. If that yields
     * nothing, or the scheme is not content, the last path segment is used, so a path ending
     * "/Books/a.pdf" gives "a.pdf".
     */
    public String resolveDisplayName(Uri uri) {
        String result = null;

        if (uri.getScheme().equals("content")) {
            Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    cursor.moveToFirst();
                    result = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Also reached when the provider returned no row or a null name.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');

            // A path with no '/' is returned whole.
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    long getDownloadSize() {
        return downloadSize;
    }

    long getFileSize() {
        return fileSize;
    }

    String getSourcePath() {
        return sourcePath;
    }

    String getOutputName() {
        return outputName;
    }

    public String getDisplayName() {
        return displayName;
    }

    String getOutputFormat() {
        return outputFormat;
    }

    String getPageRange() {
        return pageRange;
    }

    String getFilePath() {
        return filePath;
    }

    /**
     * Reads the size through the descriptor's FileChannel, so it works on content Uris that have
     * no filesystem path. On IOException it prints the trace and returns 0.
     */
    public long measureSize(FileDescriptor fd) {
        FileInputStream input = new FileInputStream(fd);
        long fileSize = 0;
        try {
            fileSize = input.getChannel().size();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    ConversionState getState() {
        return state;
    }

    String getTrace() {
        return trace;
    }

    int getUploadProgress() {
        return uploadProgress;
    }

    public Uri getUri() {
        return uri;
    }

    String getDownloadUrl() {
        return downloadUrl;
    }

    boolean isDownloadFailed() {
        return downloadFailed;
    }

    public boolean isHeuristicsEnabled() {
        return heuristicsEnabled;
    }

    boolean isPageRangeEnabled() {
        return pageRangeEnabled;
    }

}
