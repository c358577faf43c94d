/*
 * Robolectric tests of the launcher screen. They check that the application class and launcher
 * activity are the ones the manifest names, what the format spinner lists, and when the convert
 * button is enabled. They also check that recreating the activity leaves exactly one receiver for
 * "fragmentmain". Finally, picked images must fill the file list, and each row's delete button
 * must remove them from that list and from the application's URI and path lists. The
 * TemporaryFolder rule gives each test a fresh directory for the files made by AppDriver.image and
 * removes it afterwards.
 */
package com.drarivio.ebookconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarivio.imageconverter.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsOnMainActivityWithImageFormatsAndConvertDisabled() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof ConverterApp);
        // The launch intent is taken from the package manager, so the test checks the manifest's
        // launcher entry rather than assuming MainActivity, and the activity is then built from
        // that same intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Spinner spinner = activity.findViewById(R.id.spinner_format);
        // Only the count and the two ends are pinned, JPG at 0 and ICO at 3, so reordering the
        // middle two entries still passes.
        assertEquals(4, spinner.getCount());
        assertEquals("JPG", spinner.getItemAtPosition(0));
        assertEquals("ICO", spinner.getItemAtPosition(3));
        assertFalse(activity.findViewById(R.id.convert).isEnabled());
    }

    @Test
    public void aRecreatedScreenLeavesNoReceiverOfTheOldOneBehind() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate destroys the old instance and builds a new one. The count of receivers whose
        // filter has the "fragmentmain" action must then be 1, so whatever the old instance
        // registered must be unregistered before it is gone.
        controller.recreate();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction("fragmentmain")).count());
    }

    /**
     * Builds a fresh row view from the adapter (null convertView) and reads its filename text, so
     * it reflects the adapter's data rather than any view on screen.
     */
    private static String rowName(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.filename)).getText().toString();
    }

    @Test
    public void pickedImagesAreListedAndDeleteRemovesThem() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ConverterApp app = (ConverterApp) activity.getApplication();
        File first = AppDriver.image(folder.getRoot(), "first.png", 4, 4);
        File second = AppDriver.image(folder.getRoot(), "second.png", 4, 4);
        AppDriver.pick(activity, first, second);

        ListView list = activity.findViewById(R.id.filelistview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("first.png", rowName(list, 0));
        assertEquals("second.png", rowName(list, 1));
        assertTrue(activity.findViewById(R.id.convert).isEnabled());

        // The delete button is clicked on a freshly built row view, so this passes only if the
        // listener set in getView acts on the adapter's data and the application's lists, not on
        // the view itself.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("second.png", rowName(list, 0));
        // Deleting row 0 must remove the first file's URI too, leaving only Uri.fromFile(second).
        assertEquals(1, app.getUriList().size());
        assertEquals(Uri.fromFile(second), app.getUriList().get(0));

        // the last one leaves the list too, and there is nothing left to convert
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_delete).performClick();
        assertEquals(0, list.getAdapter().getCount());
        // After the last delete the path list must be empty as well, and with nothing picked the
        // convert button goes back to disabled.
        assertTrue(app.getPathList().isEmpty());
        assertFalse(activity.findViewById(R.id.convert).isEnabled());
    }
}
