/*
 * Sends a document to a remote conversion host and saves the converted result. The constructor
 * checks two hosts and keeps the one that answered in host. uploadFile builds a multipart form
 * from the ConversionModel's options and posts it, then reads back the file name the server gave.
 * It passes that name to downloadFile, which streams the result into outputDir under a name that
 * does not clash with existing files. While it copies, downloadFile updates the model's progress
 * and has the service broadcast updates, so setService must be called before any upload. Both
 * steps write trace messages to the model throughout.
 */
package com.drarivio.ebookconverter;

import android.media.MediaScannerConnection;
import android.util.Log;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

class OnlineConverter {

    /**
     * Combined with host to build every upload and download URL.
     */
    private String scheme =  "https://";
    private String host;
    private boolean serverAvailable = false;
    private boolean downloadFailed = false;
    /**
     * Set while the body is being copied, and cleared only after the file is closed.
     */
    private boolean downloading = false;
    private String outputDir;
    /**
     * Static, so all instances share one upload page and each new constructor call replaces it.
     */
    private static String uploadPage;
    private ConvertIntentService service;

    OnlineConverter(String outputDir, String folder) {
        this.outputDir = outputDir;
        host = "www2.filehost.example";
        uploadPage =folder;
        // The check makes blocking HTTP requests, so creating an instance waits for one or two
        // requests to finish.
        detectServer();
    }

    /**
     * Picks a path that does not exist yet. For example, if /out/book.epub exists, index 1 gives
     * /out/book-1.epub. Each new attempt starts again from the base name, so the next one is
     * /out/book-2.epub, not book-1-2.
     */
    private File createOutputFile(String name, ConversionModel model) {
        File outputFolder = new File(outputDir);

        model.setTrace("end new File " + outputDir);
        model.setTrace("start exists");

        if (!outputFolder.exists()) {
            model.setTrace("start mkdir");
            outputFolder.mkdir();
            model.setTrace("end mkdir");
        }

        String saveFilePath = outputDir + File.separator + name;
        int index =0;
        File saveFile;

        while (true) {
            index++;
            model.setTrace("start new File " + saveFilePath);
            saveFile = new File(saveFilePath);
            model.setTrace("end new File " + saveFilePath);

            if (!saveFile.exists()) {
                break;
            } else {
                model.setTrace("start generate saveFilePath");

                saveFilePath = outputDir + File.separator + name;
                model.setTrace("saveFilePath " + saveFilePath);
                int pos = saveFilePath.lastIndexOf(".");
                model.setTrace("generate name with number");
                // A number is inserted only when the path has a dot after its first character. The
                // two inserts at the same position put '-' before the number.
                if (pos>0) {
                    model.setTrace("start StringBuffer");
                    StringBuffer buf = new StringBuffer(saveFilePath.subSequence(0, saveFilePath.length()));
                    model.setTrace("end StringBuffer");
                    buf = buf.insert(pos, index);
                    buf = buf.insert(pos, '-');
                    model.setTrace("insert");
                    saveFilePath = buf.toString();
                    model.setTrace("new string");
                }
            }
        }

        // downloadFile reads this path back from the model as its return value.
        model.setFilePath(saveFilePath);
        return saveFile;
    }

    /**
     * Returns the body text for a 2xx reply that has a body. In every other case, including an
     * IOException, it returns null.
     */
    private String fetchText(String url) {
        Request request = new Request.Builder().url(url).build();
        OkHttpClient okHttpClient = new OkHttpClient();

        String res = null;

        try {
            Response response = okHttpClient.newCall(request).execute();

            if (response != null && response.isSuccessful() && response.body() != null) {
                ResponseBody body = response.body();
                if (body != null) {
                    res = body.string();
                    body.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Tries the www2 host first. If that gives null, it tries www1 and switches host to it.
     * serverAvailable is cleared first, so it tells whether a host answered this time.
     */
    private void detectServer() {
        serverAvailable = false;
        String url = "https://www2.filehost.example/test.txt";
        String res;

        res = fetchText(url);
        Log.d("HTTP", "TestServer res = " + res);

        if (res != null) {
            serverAvailable = true;
        } else {
            url = "https://www1.filehost.example/test.txt";
            res = fetchText(url);

            if (res != null) {
                host = "www1.filehost.example";
                serverAvailable = true;
            }
        }
    }

    /**
     * Returns the saved path on success, "error" for a non-2xx reply or a missing body, and
     * "download_err" on an IOException.
     */
    private String downloadFile(ConversionModel model, String file, String realname, String outputType) {

        model.setTrace("start downloadFile()");
        model.setState(ConversionModel.ConversionState.download);
        // The stored URL leaves out the /index.php suffix that the actual request below adds.
        model.setDownloadUrl(scheme + host + "/upload/" + file);

        // realname "novel" with outputType "EPUB" gives "novel.epub", or a numbered variant if
        // that file already exists.
        File saveFile = createOutputFile(realname + "." + outputType.toLowerCase(), model);
        String res = model.getFilePath();

        OkHttpClient okHttpClient = new OkHttpClient();
        // The two "error" returns leave this flag true, so hasFailed reports failure after them
        // too.
        downloading = true;

        try {
            String link = scheme + host + "/upload/" + file + "/index.php";

            Request request = new Request.Builder()
                    .url(link)
                    .build();

            Response response = okHttpClient.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    long total = body.contentLength();
                    // contentLength is -1 when the server sends no length. The value is cast to
                    // int for the model.
                    model.setDownloadSize((int)total);

                    BufferedSource input = body.source();
                    BufferedSink output = Okio.buffer(Okio.sink(saveFile));

                    int current = 0;
                    long totalread = 0;
                    long current_read;

                    // Each read moves at most 2048 bytes into the sink's buffer and returns -1 at
                    // end of stream. The data reaches the file by the flush below.
                    while ((current_read = input.read(output.buffer(), 2048)) != -1) {
                        model.setTrace("1 totalread = " + Integer.toString(current) + ", current read = " + Long.toString(current_read));
                        model.setTrace("2 totalread = " + Integer.toString(current) + ", current read = " + Long.toString(current_read));

                        totalread += current_read;
                        current += current_read;

                        model.setProgress(current);

                        model.setTrace("3 totalread = " + Integer.toString(current) + ", current read = " + Long.toString(current_read));

                        // Example: total 10240, after 2048 bytes the percent is 100*2048/10240 =
                        // 20.
                        model.setProgressPercent((int) (100 * totalread / total));

                        model.setTrace("4 totalread = " + Integer.toString(current) + ", current read = " + Long.toString(current_read));

                        // Sends one broadcast per chunk, so listeners see progress as it happens.
                        service.sendUpdateBroadcasts();

                        model.setTrace("5 totalread = " + Integer.toString(current) + ", current read = " + Long.toString(current_read));
                    }

                    output.writeAll(input);
                    model.setTrace("4");
                    output.flush();
                    model.setTrace("5");
                    output.close();
                    downloading = false;

                    // Asks the media scanner to index the new file so other apps can find it.
                    MediaScannerConnection.scanFile(service.getApplication(), new String[]{saveFile.toString()}, null, null);

                    model.setTrace("success");
                } else {
                    model.setOutputName("server error");
                    return "error";
                }
            } else {
                model.setOutputName("server error");
                return "error";
            }

        } catch (IOException e) {
            model.setTrace(model.getTrace() + " download error: " + e.getMessage());
            // a partial file would be taken for the result
            saveFile.delete();
            // Recorded so that hasFailed can report this failure after the call returns.
            downloadFailed = true;
            return "download_err";
        }

        model.setTrace("exit downloadfile()");
        return res;
    }

    /**
     * Checks the hosts again on each call. A success on www2 leaves host unchanged, so after a
     * switch to www1 host stays www1.
     */
    boolean isServerAvailable() {
        detectServer();
        return serverAvailable;
    }

    /**
     * True while a download is running, after a download ended early, or after one threw an
     * IOException.
     */
    boolean hasFailed() {
        return downloading || downloadFailed;
    }

    /**
     * Must be set before downloadFile runs, because it calls service for broadcasts and the media
     * scan.
     */
    void setService (ConvertIntentService service) {
        this.service = service;
    }

    /**
     * Resets downloadFailed, then uploads. Returns "error", "not found file", "" when the reply
     * has no body, "try" on an IOException, or else the result of downloadFile.
     */
    String uploadFile (ConversionModel model, String[][] data) {

        downloadFailed = false;
        model.setTrace("start uploadFile()");

        // Uses whichever host the last detectServer call settled on.
        String link = scheme + host + "/" + uploadPage;

        File file;

        if (model.getUri() != null) {
            // Content behind the URI is copied into a temporary file so OkHttp can send it as a
            // file body.
            file = ConversionModel.copyToTempFile(model.getUri().toString(), model.getFileDescriptor(), true);
            if (file!=null) {
                Log.e("filesize", Long.toString(file.length()));
            } else {
                model.setTrace("Error create temp file");
                return "error";
            }
        } else {
            // Without a URI, getSourcePath is treated as a filesystem path.
            file = new File(model.getSourcePath());

            if (!file.exists()) {
                model.markFinished();
                model.setTrace("file not found " + model.getSourcePath());
                return "not found file";
            }
            model.setTrace("new File");
        }

        RequestBody attachment = RequestBody.create(
                MediaType.parse("application/octet-stream"),
                file
        );
        // Splits at the last dot only, so "my.book.pdf" gives ["my.book", "pdf"]. A name with no
        // dot stays whole in name[0].
        String[] name = model.getDisplayName().split("\\.(?=[^\\.]+$)");
        // "my.book.pdf" becomes "upload.pdf". name[0] is kept and later used as the base name of
        // the saved output.
        String uploadName = model.getDisplayName().replace(name[0], "upload");


        MultipartBody.Builder builderNew = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("output_format", model.getOutputFormat())
                .addFormDataPart("version_code", Integer.toString(158))
                .addFormDataPart("filedata", uploadName, attachment);

        if (model.isPageRangeEnabled()) {
            builderNew.addFormDataPart("page_range", model.getPageRange());
        }

        // getAuthor, getEbookTarget and getTitle must not return null. An empty value leaves its
        // form part out.
        if (model.getAuthor().length()>0) {
            builderNew.addFormDataPart("author", model.getAuthor());
        }

        if (model.getEbookTarget().length()>0) {
            builderNew.addFormDataPart("ebook_target", model.getEbookTarget());
        }

        if (model.getTitle().length()>0) {
            builderNew.addFormDataPart("title", model.getTitle());
        }

        // The cover part is added only when isCoverEnabled is true and a cover file exists.
        if (model.isCoverEnabled()) {
            File cover = model.getCover();
            if (cover!=null) {
                attachment = RequestBody.create(MediaType.parse("application/octet-stream"), cover);
                builderNew.addFormDataPart("cover", "cover.jpg", attachment);
            }
        }

        if (model.isHeuristicsEnabled()) {
            // These field names are sent with their leading dashes exactly as written.
            builderNew.addFormDataPart("--enable-heuristics", "on");
        }

        if (model.isRemoveFirstImage()) {
            builderNew.addFormDataPart("--remove-first-image", "on");
        }

        // For ICO, each size row with value "1" adds a sizes[] part, and the "Color" row sets bpp
        // to 32 for "1" or 8 otherwise. For example, {{"16","1"},{"32","0"},{"Color","1"}} sends
        // sizes[]=16 and bpp=32. Other rows are ignored.
        if (model.getOutputFormat().equalsIgnoreCase("ICO")) {
            for (String[] aData : data) {
                switch (aData[0]) {
                    case "16":
                    case "32":
                    case "48":
                    case "64":
                    case "128":
                    case "256":
                        if (aData[1].equals("1")) {
                            builderNew.addFormDataPart("sizes[]", aData[0]);
                        }
                        break;
                    case "Color": {
                        boolean col = aData[1].equals("1");
                        if (col) {
                            builderNew.addFormDataPart("bpp", "32");
                        } else {
                            builderNew.addFormDataPart("bpp", "8");
                        }
                        break;
                    }
                }
            }
        } else if (data!=null) {
            // For any other format, every name/value pair is sent as its own form field.
            for (String[] aData : data) {
                builderNew.addFormDataPart(aData[0], aData[1]);
            }
        }

        MultipartBody requestBody = builderNew.build();
        model.setTrace("buildernew.build()");

        Request request = new Request.Builder()
                .url(link)
                .post(requestBody)
                .build();

        // Each phase may take up to 3600 seconds, so the call can block for a long time while the
        // server works.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(3600L, TimeUnit.SECONDS)
                .readTimeout(3600L, TimeUnit.SECONDS)
                .writeTimeout(3600L, TimeUnit.SECONDS)
                .build();
        model.setTrace("before try");

        try {
            model.setTrace("start okHttpClient.newCall(request).execute()");
            Response response = okHttpClient.newCall(request).execute();
            model.setTrace("end okHttpClient.newCall(request).execute()");
            if (response != null && response.isSuccessful()) {
                model.setTrace("response.isSuccessful()");
                Log.e("a", "response: " + response);

                ResponseBody body = response.body();

                String fileName = null;

                if (body!= null) {
                    // The reply body holds either the server-side name of the converted file or a
                    // failure word.
                    fileName = body.string();
                }

                if (fileName == null) {
                    return "";
                }

                Log.e("a", fileName);

                model.setOutputName(fileName);
                body.close();

                // These replies mean the server could not convert the file, so nothing is
                // downloaded.
                if (fileName.startsWith("error")) {
                    return "error";
                }

                if (fileName.equals("not file e-book in archive") || fileName.equals("DRMError") || fileName.equals("not support")) {
                    return "error";
                }

                model.setTrace("start downloadFile");

                return downloadFile(model, fileName, name[0], model.getOutputFormat());
            } else {
                model.setTrace("response.isError()");
            }

        } catch (IOException e) {
            model.setTrace(model.getTrace() + " error: " + e.getMessage());
            // "try" is stored as the output name as well as returned.
            model.setOutputName("try");
            return "try";
        }

        Log.e("a", "exit from uploadfile");
        // Reached only when the reply is not 2xx.
        return "error";

    }

}
