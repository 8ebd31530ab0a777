/*
 * Assertion helpers: every check except the index check throws only when
 * ExoPlayerLibraryInfo.ASSERTIONS_ENABLED is true, and the index check always runs. Argument
 * checks throw IllegalArgumentException and state checks throw IllegalStateException. Reference
 * and string checks return their argument so that a call can wrap an expression.
 */
package com.google.android.exoplayer2.util;

import android.text.TextUtils;

import com.google.android.exoplayer2.ExoPlayerLibraryInfo;

public abstract class b {
	public static void a(boolean expression) {
		if (ExoPlayerLibraryInfo.ASSERTIONS_ENABLED && !expression) throw new IllegalArgumentException();
	}

	public static void b(boolean expression) {
		if (ExoPlayerLibraryInfo.ASSERTIONS_ENABLED && !expression) throw new IllegalStateException();
	}

	public static void a(boolean expression, Object message) {
		if (ExoPlayerLibraryInfo.ASSERTIONS_ENABLED && !expression) {
			throw new IllegalArgumentException(String.valueOf(message));
		}
	}

	public static void b(boolean expression, Object message) {
		if (ExoPlayerLibraryInfo.ASSERTIONS_ENABLED && !expression) throw new IllegalStateException(String.valueOf(message));
	}

	/**
	 * Runs even with assertions off; returns index when start <= index < limit, so index 5 with
	 * limit 5 throws.
	 */
	public static int a(int index, int start, int limit) {
		if (index >= start && index < limit) return index;
		else throw new IndexOutOfBoundsException();
	}

	public static Object b(Object reference) {
		if (ExoPlayerLibraryInfo.ASSERTIONS_ENABLED && reference == null) throw new IllegalStateException();
		else return reference;
	}

	public static Object a(Object reference) {
		// On a null reference, getClass throws NullPointerException, which is this call's only
		// effect.
		if (ExoPlayerLibraryInfo.ASSERTIONS_ENABLED) reference.getClass();
		return reference;
	}

	public static Object b(
			Object reference, Object errorMessage) {
		if (ExoPlayerLibraryInfo.ASSERTIONS_ENABLED && reference == null)
			throw new IllegalStateException(String.valueOf(errorMessage));
		else return reference;
	}

	/**
	 * Unlike b(Object, Object), a null reference here throws NullPointerException.
	 */
	public static Object a(
			Object reference, Object errorMessage) {
		if (ExoPlayerLibraryInfo.ASSERTIONS_ENABLED && reference == null)
			throw new NullPointerException(String.valueOf(errorMessage));
		else return reference;
	}

	/**
	 * A null or empty string fails, as decided by TextUtils.isEmpty.
	 */
	public static String a(String string) {
		if (ExoPlayerLibraryInfo.ASSERTIONS_ENABLED && TextUtils.isEmpty(string)) throw new IllegalArgumentException();
		return string;
	}
}
