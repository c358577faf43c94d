/*
 * Holds a display name paired with its Uri in public fields.
 */
package com.drarivio.ebookconverter;

import android.net.Uri;

public class FileItem {
    public String name;
    public Uri uri;
}
