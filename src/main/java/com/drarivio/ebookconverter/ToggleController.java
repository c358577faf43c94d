package com.drarivio.ebookconverter;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import java.util.HashMap;
import java.util.Map;

import settings.FormatSettings;

/**
 * The image output formats and their options, which the service uploads as form fields. Each
 * format starts from values that its screen offers; a screen's result replaces them.
 */
public class ToggleController {
    private final String[] formats = {"JPG", "PNG", "PDF", "ICO"};
    private final Map<String, FormatSettings> settings = new HashMap<>();
    // ICO has no screen: the sizes it holds and "Color" (32 bpp, else 8), each "1" or "0"
    private final String[][] icoOptions = {{"16", "1"}, {"32", "1"}, {"48", "1"}, {"64", "0"},
            {"128", "0"}, {"256", "0"}, {"Color", "1"}};
    private final String[][] resizeOptions = {{"Width", ""}, {"Heigth", ""}, {"DPI", ""}, {"Proportion", "false"}};
    CheckBox resizeCheckBox;

    ToggleController() {
        addSettings("JPG", new String[][]{{"BPP", "24"}, {"Quality", "80"}, {"Compression", "baseline"}});
        addSettings("PNG", new String[][]{{"BPP", "24"}, {"Compression", "6"}, {"Quantization", "8"},
                {"Dithering", "no"}, {"Alpha", "no"}});
        addSettings("PDF", new String[][]{{"BPP", "24"}, {"Compression", "LZW"}, {"Multipage", "as_is"}, {"PDFA", "no"}});
    }

    private void addSettings(String format, String[][] options) {
        FormatSettings formatSettings = new FormatSettings();
        formatSettings.options = options;
        settings.put(format, formatSettings);
    }

    public String[] getFormats() {
        return formats;
    }

    /** The settings of a format that has an option screen, or null (ICO). */
    FormatSettings getSettings(String format) {
        return settings.get(format);
    }

    public String[][] getFormatOptions(String format) {
        if ("ICO".equals(format)) return icoOptions;
        FormatSettings formatSettings = settings.get(format);
        return formatSettings == null ? null : formatSettings.options;
    }

    public boolean isResizeEnabled() {
        return resizeCheckBox != null && resizeCheckBox.isChecked();
    }

    public String[][] getResizeOptions() {
        return resizeOptions;
    }

    /** Puts the resize values as the resize screen reads them. */
    void writeResizeExtras(Intent intent) {
        for (int i = 0; i < 3; i++) {
            intent.putExtra(resizeOptions[i][0], resizeOptions[i][1]);
        }
        intent.putExtra("Proportion", Boolean.parseBoolean(resizeOptions[3][1]));
    }

    void readResizeExtras(Bundle extras) {
        for (int i = 0; i < 3; i++) {
            resizeOptions[i][1] = extras.getString(resizeOptions[i][0]);
        }
        resizeOptions[3][1] = String.valueOf(extras.getBoolean("Proportion"));
    }
}
