// Stand-in for the CTimeAgo library: English phrases such as "5 minutes ago" for a past date.
package com.choota.dev.ctimeago;

import android.content.Context;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class TimeAgo {

    /** Phrases are always English; the context is accepted for the callers' sake. */
    public TimeAgo locale(Context context) {
        return this;
    }

    /**
     * "just now" under a minute (and for future dates), then minutes, hours, days, weeks (from 7
     * days), months of 30 days (from 30 days) and years of 365 days, each rounded down.
     */
    public String getTimeAgo(Date date) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - date.getTime());
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        if (minutes < 1) {
            return "just now";
        } else if (hours < 1) {
            return phrase(minutes, "minute");
        } else if (days < 1) {
            return phrase(hours, "hour");
        } else if (days < 7) {
            return phrase(days, "day");
        } else if (days < 30) {
            return phrase(days / 7, "week");
        } else if (days < 365) {
            return phrase(days / 30, "month");
        }
        return phrase(days / 365, "year");
    }

    private static String phrase(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s") + " ago";
    }
}
