package com.wiyun.game.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * Formats a time in milliseconds for a list row: relative to now ("5 minutes ago") when made
 * relative, else as the local date and time.
 */
public class RelativeTimeFormatter {
    private final boolean relative;

    public RelativeTimeFormatter(boolean relative) {
        this.relative = relative;
    }

    public String format(Context context, long time) {
        if (relative) {
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS).toString();
        }
        Date date = new Date(time);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
