package com.ixvano.android.danimeapp.util;

import android.content.Context;
import android.text.format.Formatter;

import com.ixvano.android.danimeapp.R;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers: device checks, ids and list texts.
 */
public final class MiscUtils {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk",
    };

    /** Length of the series part at the head of a content id. */
    private static final int SERIES_ID_LENGTH = 5;

    private MiscUtils() {
    }

    /**
     * @return true when an su binary or a superuser app is installed
     */
    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the magnitude of value, as a long so that Integer.MIN_VALUE stays positive
     */
    public static long absIntToLong(int value) {
        return Math.abs((long) value);
    }

    /**
     * @return the series id at the head of contentId, or null when contentId is shorter
     */
    public static String toSeriesId(String contentId) {
        if (contentId == null || contentId.length() < SERIES_ID_LENGTH) {
            return null;
        }
        return contentId.substring(0, SERIES_ID_LENGTH);
    }

    /**
     * @param millis    position or length in milliseconds
     * @param withHours true to show the hours even when zero
     * @return "m:ss", or "h:mm:ss" from one hour on
     */
    public static String toDurationText(int millis, boolean withHours) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (withHours || hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * @param duration length in seconds, or null when unknown
     * @return the length and the file size of a downloaded content
     */
    public static String toContentDescriptionText(Context context, Long duration, long fileSize) {
        String size = Formatter.formatShortFileSize(context, fileSize);
        if (duration == null) {
            return size;
        }
        return context.getString(R.string.misc_content_description,
                toDurationText((int) Math.min(duration * 1000, Integer.MAX_VALUE), false), size);
    }

    /**
     * @return the downloaded and total sizes of a download in progress
     */
    public static String toDownloadDescriptionText(Context context, long downloadedBytes, long totalBytes) {
        return context.getString(R.string.misc_download_description,
                Formatter.formatShortFileSize(context, downloadedBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String toSeriesEpisodeCountText(Context context, int episodeCount) {
        return context.getResources().getQuantityString(R.plurals.misc_series_episode_count, episodeCount,
                episodeCount);
    }

    public static String toSeriesDescriptionText(Context context, long fileSize) {
        return Formatter.formatShortFileSize(context, fileSize);
    }

    public static CharSequence toSeriesEpisodeCountTextAndDescriptionText(Context context,
            String episodeCountText, String descriptionText) {
        return context.getString(R.string.misc_series_description, episodeCountText, descriptionText);
    }
}
