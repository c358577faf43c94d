package com.drarivio.ebookconverter;

import static com.drarivio.ebookconverter.AppDriver.convert;
import static com.drarivio.ebookconverter.AppDriver.image;
import static com.drarivio.ebookconverter.AppDriver.pick;
import static com.drarivio.ebookconverter.AppDriver.rowStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.drarivio.ebookconverter.imageconverter.jpg;
import com.drarivio.ebookconverter.imageconverter.resize;
import com.drarivio.imageconverter.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import filehost.FileHostServer;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
    private FileHostServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        server = FileHostServer.start(ConverterApp.getUploadPage());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void convertsToPngAndToResizedJpgWithChangedQuality() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ConverterApp app = (ConverterApp) activity.getApplication();

        pick(activity, image(folder.getRoot(), "first.png", 64, 48));
        AppDriver.chooseFormat(activity, "PNG");
        convert(activity);

        pick(activity, image(folder.getRoot(), "second.png", 80, 60));
        AppDriver.chooseFormat(activity, "JPG");
        jpg jpgScreen = AppDriver.openScreen(activity, R.id.configureImage, jpg.class);
        ((SeekBar) jpgScreen.findViewById(R.id.barQuality)).setProgress(5);
        jpgScreen.findViewById(R.id.convert).performClick();
        AppDriver.returnResult(activity, jpgScreen);
        ((CheckBox) activity.findViewById(R.id.en_rz)).setChecked(true);
        resize resizeScreen = AppDriver.openScreen(activity, R.id.configureResize, resize.class);
        ((android.widget.EditText) resizeScreen.findViewById(R.id.resizeWidth)).setText("40");
        ((android.widget.EditText) resizeScreen.findViewById(R.id.resizeHeight)).setText("40");
        ((CheckBox) resizeScreen.findViewById(R.id.checkBox_proportion)).setChecked(true);
        resizeScreen.findViewById(R.id.convert).performClick();
        AppDriver.returnResult(activity, resizeScreen);
        convert(activity);

        BufferedImage png = ImageIO.read(new File(app.getDownloadDir(), "first.png"));
        assertEquals(64, png.getWidth());
        assertEquals(48, png.getHeight());
        BufferedImage jpeg = ImageIO.read(new File(app.getDownloadDir(), "second.jpg"));
        assertEquals(40, jpeg.getWidth());
        assertEquals(30, jpeg.getHeight());
        assertEquals(activity.getString(R.string.result_r) + app.getJobs().get(1).getFilePath(), rowStatus(activity, 1));
        assertTrue(app.getUriList().isEmpty());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Converted 2 of 2 files",
                shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
    }

    /** Converts one picked image to PNG and returns its job. */
    private ConversionModel convertOne(MainActivity activity, File image) throws Exception {
        pick(activity, image);
        AppDriver.chooseFormat(activity, "PNG");
        convert(activity);
        ConverterApp app = (ConverterApp) activity.getApplication();
        return app.getJobs().get(app.getJobs().size() - 1);
    }

    private ResultViewActivity openFinishedRow(MainActivity activity, int row) {
        ListView list = activity.findViewById(R.id.resultlistview);
        list.performItemClick(null, row, row);
        AppDriver.idle();
        AlertDialog trial = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.trial_dialog, 10),
                ((TextView) trial.findViewById(android.R.id.message)).getText().toString());
        trial.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ResultViewActivity.class, intent).setup().get();
    }

    @Test
    public void finishedRowOpensTheResultAfterTheTrialDialog() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ConversionModel job = convertOne(activity, image(folder.getRoot(), "photo.png", 30, 20));
        ResultViewActivity result = openFinishedRow(activity, 0);

        File saved = new File(job.getFilePath());
        assertEquals(activity.getString(R.string.result_filename) + saved.getPath(),
                ((TextView) result.findViewById(R.id.textViewFN)).getText().toString());
        assertEquals(activity.getString(R.string.result_filesize) + ResultViewActivity.formatSize(saved.length()),
                ((TextView) result.findViewById(R.id.textViewFileInfo)).getText().toString());

        // Open: a viewer gets the file through the FileProvider
        ComponentName viewer = new ComponentName("viewer.app", "viewer.app.View");
        shadowOf(result.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("image/png");
        filter.addDataScheme("content");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(result.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        result.findViewById(R.id.buttonOpen).performClick();
        Intent view = shadowOf(result).getNextStartedActivity();
        assertEquals("content://com.drarivio.imageconverter.provider/converted/photo.png", view.getData().toString());
        assertEquals("image/png", view.getType());

        result.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        ArrayList<View> rate = new ArrayList<>();
        result.getWindow().getDecorView().findViewsWithText(rate, result.getString(R.string.rate), View.FIND_VIEWS_WITH_TEXT);
        rate.get(0).performClick();
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.feedback),
                ((TextView) feedback.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void renameMovesTheFileAndTheJobFollows() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ConversionModel job = convertOne(activity, image(folder.getRoot(), "before.png", 30, 20));
        File old = new File(job.getFilePath());
        ResultViewActivity result = openFinishedRow(activity, 0);

        result.findViewById(R.id.buttonRename).performClick();
        AppDriver.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.new_filename)).setText("after.png");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();

        File renamed = new File(old.getParent(), "after.png");
        assertFalse(old.exists());
        assertTrue(renamed.exists());
        assertEquals(renamed.getAbsolutePath(), job.getFilePath());
        assertEquals(activity.getString(R.string.result_filename) + renamed.getAbsolutePath(),
                ((TextView) result.findViewById(R.id.textViewFN)).getText().toString());
    }

    @Test
    public void aSecondRequestToTheRunningServiceConvertsOnlyItsOwnFiles() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ConverterApp app = (ConverterApp) activity.getApplication();
        pick(activity, image(folder.getRoot(), "first.png", 10, 10));
        AppDriver.chooseFormat(activity, "PNG");
        ServiceController<ConvertIntentService> service = convert(activity);

        pick(activity, image(folder.getRoot(), "second.png", 10, 10));
        activity.findViewById(R.id.convert).performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        AppDriver.awaitStop(service, 2);

        String[] results = new File(app.getDownloadDir()).list();
        Arrays.sort(results);
        assertArrayEquals(new String[] {"first.png", "second.png"}, results);
    }

    @Test
    public void aTapBelowAJobWhoseResultIsGoneOpensTheTappedRow() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ConverterApp app = (ConverterApp) activity.getApplication();
        pick(activity, image(folder.getRoot(), "gone.png", 10, 10), image(folder.getRoot(), "kept.png", 10, 10));
        AppDriver.chooseFormat(activity, "PNG");
        convert(activity);
        new File(app.getJobs().get(0).getFilePath()).delete();
        // back in the app, the list leaves out the job without a result
        controller.pause().resume();

        ResultViewActivity result = openFinishedRow(activity, 0);
        assertEquals(activity.getString(R.string.result_filename) + app.getJobs().get(1).getFilePath(),
                ((TextView) result.findViewById(R.id.textViewFN)).getText().toString());
    }

    @Test
    public void withTheServerStoppedTheRowsSayThereIsNoInternet() throws Exception {
        server.stop();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        pick(activity, image(folder.getRoot(), "a.png", 10, 10), image(folder.getRoot(), "b.png", 10, 10));
        convert(activity);
        String noInternet = activity.getString(R.string.no_internet_conn);
        assertEquals(noInternet, rowStatus(activity, 0));
        assertEquals(noInternet, rowStatus(activity, 1));
        server = FileHostServer.start(ConverterApp.getUploadPage());
    }

    @Test
    public void aFileOverTheTrialLimitIsNotUploaded() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        File big = folder.newFile("big.png");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(11L * 1024 * 1024);
        }
        pick(activity, big);
        convert(activity);
        assertEquals(activity.getString(R.string.file_too_big) + "10 Mb", rowStatus(activity, 0));
        assertFalse(new File(((ConverterApp) activity.getApplication()).getDownloadDir(), "big.png").exists());
    }

    @Test
    public void aFileThatIsNoImageEndsAsCorrupt() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        File text = folder.newFile("notes.png");
        java.nio.file.Files.write(text.toPath(), "no image".getBytes());
        pick(activity, text);
        convert(activity);
        assertEquals(activity.getString(R.string.filecorrupt), rowStatus(activity, 0));
    }

    @Test
    public void aFailedDownloadIsFetchedAgainWhenTapped() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ConversionModel job = convertOne(activity, image(folder.getRoot(), "lost.png", 30, 20));
        File saved = new File(job.getFilePath());
        // as OnlineConverter leaves a job whose download broke off
        saved.delete();
        job.setDownloadFailed(true);

        ListView list = activity.findViewById(R.id.resultlistview);
        list.performItemClick(null, 0, 0);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals(job.getDownloadUrl(), request.getUri().toString());
        assertEquals(Uri.fromFile(saved), request.getDestination());
        assertEquals(activity.getString(R.string.file_downloading), rowStatus(activity, 0));

        // plays the device's DownloadManager: fetches the request's address into its destination
        AppDriver.runStartedService(activity, () -> {
            try (java.io.InputStream in = new java.net.URL(request.getUri().toString()).openStream()) {
                java.nio.file.Files.copy(in, saved.toPath());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(activity.getString(R.string.result_r) + saved.getPath(), rowStatus(activity, 0));
    }
}
