package settings;

import android.content.Intent;
import android.os.Bundle;

/**
 * The options of one output format as rows of {key, value}, in the order that the format's screen
 * documents. They travel between the screens as extras: the keys and the values as two arrays of
 * the same length, and the format's name.
 */
public class FormatSettings {
    public String[][] options;

    public void readExtras(Bundle extras) {
        String[] keys = extras.getStringArray("keys");
        String[] values = extras.getStringArray("values");
        options = new String[keys.length][];
        for (int i = 0; i < keys.length; i++) {
            options[i] = new String[]{keys[i], values[i]};
        }
    }

    public void writeExtras(Intent intent, String format) {
        String[] keys = new String[options.length];
        String[] values = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            keys[i] = options[i][0];
            values[i] = options[i][1];
        }
        intent.putExtra("format", format);
        intent.putExtra("keys", keys);
        intent.putExtra("values", values);
    }
}
