/*
 * Robolectric tests that drive the format and resize option screens from MainActivity and check
 * what the application's ToggleController holds afterwards. Each test sets up a fresh
 * MainActivity, opens a configure screen through AppDriver, changes its widgets, and leaves by the
 * convert or back button. It then hands the screen's result back before reading the controller,
 * and that order matters. The resize test also shows that stored values are reported only once the
 * main screen's en_rz box is checked, and that they refill the screen when it opens again.
 */
package com.drarivio.ebookconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarivio.ebookconverter.imageconverter.jpg;
import com.drarivio.ebookconverter.imageconverter.png;
import com.drarivio.ebookconverter.imageconverter.resize;
import com.drarivio.imageconverter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatOptionsTest {

    @Test
    public void jpgScreenShowsTheStoredQualityAndSavesAChangedOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ConverterApp app = (ConverterApp) activity.getApplication();
        AppDriver.chooseFormat(activity, "JPG");

        jpg screen = AppDriver.openScreen(activity, R.id.configureImage, jpg.class);
        assertEquals("80", ((TextView) screen.findViewById(R.id.textQuality)).getText().toString());
        ((SeekBar) screen.findViewById(R.id.barQuality)).setProgress(65);
        screen.findViewById(R.id.convert).performClick();
        // Robolectric neither returns a finished screen to its caller nor delivers that screen's
        // result by itself, so the result is handed to the main activity here, before the
        // controller's options are read.
        AppDriver.returnResult(activity, screen);

        // The whole array must match, in order, including the BPP and Compression rows the test
        // never touched. The test requires a quality of 90 after progress 65, so it fails if jpg
        // saves the bar's raw progress as the quality.
        assertArrayEquals(new String[][]{{"BPP", "24"}, {"Quality", "90"}, {"Compression", "baseline"}},
                app.getToggleController().getFormatOptions("JPG"));
    }

    @Test
    public void backKeepsTheStoredOptions() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ConverterApp app = (ConverterApp) activity.getApplication();
        AppDriver.chooseFormat(activity, "PNG");

        png screen = AppDriver.openScreen(activity, R.id.configureImage, png.class);
        ((CheckBox) screen.findViewById(R.id.CheckBox_alpha)).setChecked(true);
        // Leaving by back instead of convert is the case under test: the alpha box was just
        // checked, yet the stored PNG options must not change.
        screen.findViewById(R.id.back).performClick();
        AppDriver.returnResult(activity, screen);

        // Row 4's value is expected to stay "no" although the alpha box was checked before back
        // was pressed.
        assertEquals("no", app.getToggleController().getFormatOptions("PNG")[4][1]);
    }

    @Test
    public void resizeValuesAreSentOnlyWhileTheResizeBoxIsChecked() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ToggleController controller = ((ConverterApp) activity.getApplication()).getToggleController();

        resize screen = AppDriver.openScreen(activity, R.id.configureResize, resize.class);
        ((EditText) screen.findViewById(R.id.resizeWidth)).setText("320");
        ((EditText) screen.findViewById(R.id.resizeHeight)).setText("240");
        ((EditText) screen.findViewById(R.id.resizeDPI)).setText("96");
        ((CheckBox) screen.findViewById(R.id.checkBox_proportion)).setChecked(true);
        screen.findViewById(R.id.convert).performClick();
        AppDriver.returnResult(activity, screen);

        // Saving values on the resize screen does not switch resizing on; only the main screen's
        // en_rz box does that, as the next two lines show.
        assertFalse(controller.isResizeEnabled());
        ((CheckBox) activity.findViewById(R.id.en_rz)).setChecked(true);
        assertTrue(controller.isResizeEnabled());
        // Keys must match exactly, including the spelling "Heigth". All values come back as
        // strings, so the proportion box gives "true".
        assertArrayEquals(new String[][]{{"Width", "320"}, {"Heigth", "240"}, {"DPI", "96"}, {"Proportion", "true"}},
                controller.getResizeOptions());

        // the stored values come back when the screen opens again
        resize again = AppDriver.openScreen(activity, R.id.configureResize, resize.class);
        assertEquals("320", ((EditText) again.findViewById(R.id.resizeWidth)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBox_proportion)).isChecked());
    }
}
