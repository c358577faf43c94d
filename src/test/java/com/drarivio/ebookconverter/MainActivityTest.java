package com.drarivio.ebookconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import com.drarivio.imageconverter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnMainActivityWithImageFormatsAndConvertDisabled() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.getApplication() instanceof ConverterApp);
        Spinner spinner = activity.findViewById(R.id.spinner_format);
        assertEquals(4, spinner.getCount());
        assertEquals("JPG", spinner.getItemAtPosition(0));
        assertEquals("ICO", spinner.getItemAtPosition(3));
        assertFalse(activity.findViewById(R.id.convert).isEnabled());
    }
}
