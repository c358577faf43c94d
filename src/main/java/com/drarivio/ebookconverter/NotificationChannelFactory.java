/*
 * Creates a NotificationChannel from an id, a visible label and an importance level.
 */
package com.drarivio.ebookconverter;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence label, int importance) {
        return new NotificationChannel(id, label, importance);
    }
}
