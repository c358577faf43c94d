package com.drarivio.ebookconverter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarivio.imageconverter.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Drives MainActivity as a person would: picks files, chooses a format, converts. */
final class AppDriver {
    private AppDriver() {
    }

    static File image(File dir, String name, int width, int height) throws IOException {
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Taps "add images" and returns the files from the picker. */
    static void pick(MainActivity activity, File... files) {
        shadowOf(activity).clickMenuItem(1);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("images", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        idle();
    }

    static void chooseFormat(MainActivity activity, String format) {
        Spinner spinner = activity.findViewById(R.id.spinner_format);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (format.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        idle();
    }

    /** Opens a screen with the button given and hands its result back to MainActivity. */
    static <T extends Activity> T openScreen(MainActivity activity, int button, Class<T> screen) {
        activity.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(activity).peekNextStartedActivity()).setup().get();
    }

    static void returnResult(MainActivity activity, Activity screen) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Taps convert and runs the service it starts. */
    static ServiceController<ConvertIntentService> convert(MainActivity activity) throws InterruptedException {
        activity.findViewById(R.id.convert).performClick();
        return runStartedService(activity, () -> { });
    }

    /** Runs the service last started, and the step given beside it, until the service stops itself. */
    static ServiceController<ConvertIntentService> runStartedService(Activity activity, Runnable meanwhile) throws InterruptedException {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<ConvertIntentService> service = Robolectric.buildService(ConvertIntentService.class, intent);
        service.create().startCommand(0, 1);
        meanwhile.run();
        awaitStop(service, 1);
        return service;
    }

    /** Waits until the service has handled the request with this start id and stops itself. */
    static void awaitStop(ServiceController<ConvertIntentService> service, int startId) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (shadowOf(service.get()).getStopSelfId() != startId) {
            assertTrue("the service did not finish", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The status line of a job's row in ResultFragment. */
    static String rowStatus(MainActivity activity, int row) {
        ListView list = activity.findViewById(R.id.resultlistview);
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.output)).getText().toString();
    }
}
