package com.google.android.exoplayer2.util;

import android.os.Build;
import android.util.Log;

/** A set of utility methods for handling various Amazon devices. */
public abstract class AmazonQuirks {
	private static final String logTag = "a";
	private static final String deviceModel = Build.MODEL;
	private static final String deviceManufacturer = Build.MANUFACTURER;
	private static final boolean isAmazon = deviceManufacturer.equalsIgnoreCase("Amazon");

	private static final boolean isFireTvAftb = isAmazon && deviceModel.equalsIgnoreCase("AFTB");
	private static final boolean isFireTvAftm = isAmazon && deviceModel.equalsIgnoreCase("AFTM");
	private static final boolean isFireTvAfts = isAmazon && deviceModel.equalsIgnoreCase("AFTS");

	private static final boolean isKindleFire = isAmazon && deviceModel.startsWith("KF");

	/**
	 * This is the third underscore-separated field of Build.VERSION.INCREMENTAL. It is
	 * Long.MAX_VALUE when missing or unparsable, which makes hasOldFireOsVersion false.
	 */
	private static final long fireOsVersion = parseFireOsVersion();

	private static long parseFireOsVersion() {
		try {
			String[] versionParts = Build.VERSION.INCREMENTAL.split("_");
			if (versionParts.length > 2) {
				return Long.valueOf(versionParts[2]);
			}
		} catch (Exception e) {
			// not an Amazon device, or the version is unreadable
			Log.d(logTag, "Not an Amazon device or cannot read the version (" + e + ")");
		}
		return Long.MAX_VALUE;
	}

	public static boolean isAmazonDevice() {
		return isAmazon;
	}

	public static boolean usesBrokenMp3Decoder(String mimeType) {
		if (!isAmazonDevice()) {
			return false;
		}

		// The argument is matched as a decoder-name prefix; the result is true only on AFTS.
		return isFireTvAfts() && mimeType.startsWith("OMX.MTK.AUDIO.DECODER.MP3");
	}

	/**
	 * The argument is not used; the result is true only on AFTS at or below the version threshold.
	 */
	public static boolean hasOldFireOsVersion(String mime) {
		return (isFireTvAfts() && fireOsVersion <= 550078110L);
	}

	/** Returns whether the device model is AFTB or AFTM. */
	public static boolean isFireTvDevice() {
		return isFireTvAftb || isFireTvAftm;
	}

	/** Returns whether the device model is AFTS. */
	public static boolean isFireTvAfts() {
		return isFireTvAfts;
	}

	/** Returns whether the device model is AFTM. */
	public static boolean isFireTvAftm() {
		return isFireTvAftm;
	}

	/**
	 * True for AFTB, AFTM or AFTS.
	 */
	public static boolean isAnyFireTv() {
		return isFireTvDevice() || isFireTvAfts();
	}
}
