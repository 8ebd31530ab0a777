/*
 * Rebuilds MediaDrm exceptions so that their message also carries a text dump of a MediaDrm
 * metrics bundle. convertException asks buildMetricsReport for the report, then creates an
 * exception of a matching type whose message is the original message plus the report, and copies
 * the original stack trace onto it. buildMetricsReport sorts each bundle key by which of three
 * static key lists holds it and prints counts, error lists and session times in its own format.
 * When any key is in none of the lists, it appends the whole bundle's toString. The report is also
 * logged, and any failure during conversion gives back the original exception.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.MediaDrmException;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.os.PersistableBundle;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import unnamed.SessionErrorFactory;

public abstract class DrmMetrics {
	/**
	 * Keys whose values are nested bundles that map a session id to a millisecond time; each entry
	 * is printed through formatTimestamp.
	 */
	private static final List sessionTimeKeys = Arrays.asList(
			"drm.mediadrm.session_start_times_ms",
			"drm.mediadrm.session_end_times_ms");
	/**
	 * Keys whose values are long arrays, printed one element per line.
	 */
	private static final List errorListKeys = Arrays
			.asList("drm.mediadrm.open_session.error.list",
					"drm.mediadrm.close_session.error.list",
					"drm.mediadrm.get_key_request.error.list",
					"drm.mediadrm.provide_key_response.error.list",
					"drm.mediadrm.get_provision_request.error.list",
					"drm.mediadrm.provide_provision_response.error.list",
					"drm.mediadrm.get_device_unique_id.error.list");
	/**
	 * Keys read as one long each; this list is checked first in buildMetricsReport, so it wins if
	 * a key were ever in two lists.
	 */
	private static final List countKeys = Arrays
			.asList("drm.mediadrm.open_session.ok.count",
					"drm.mediadrm.open_session.error.count",
					"drm.mediadrm.close_session.ok.count",
					"drm.mediadrm.close_session.error.count",
					"drm.mediadrm.get_key_request.ok.count",
					"drm.mediadrm.get_key_request.error.count",
					"drm.mediadrm.get_key_request.ok.average_time_micros",
					"drm.mediadrm.provide_key_response.ok.count",
					"drm.mediadrm.provide_key_response.error.count",
					"drm.mediadrm.provide_key_response.ok.average_time_micros",
					"drm.mediadrm.get_provision_request.ok.count",
					"drm.mediadrm.get_provision_request.error.count",
					"drm.mediadrm.provide_provision_response.ok.count",
					"drm.mediadrm.provide_provision_response.error.count",
					"drm.mediadrm.get_device_unique_id.ok.count",
					"drm.mediadrm.get_device_unique_id.error.count",
					"drm.mediadrm.key_status.EXPIRED.count",
					"drm.mediadrm.key_status.INTERNAL_ERROR.count",
					"drm.mediadrm.key_status_change.OUTPUT_NOT_ALLOWED.count",
					"drm.mediadrm.key_status_change.PENDING.count",
					"drm.mediadrm.key_status_change.USABLE.count",
					"drm.mediadrm.event.PROVISION_REQUIRED.count",
					"drm.mediadrm.event.KEY_NEEDED.count",
					"drm.mediadrm.event.KEY_EXPIRED.count",
					"drm.mediadrm.event.VENDOR_DEFINED.count",
					"drm.mediadrm.event.SESSION_RECLAIMED.count");
	
	/**
	 * Branch order matters: the subclasses are tested before MediaDrmException, which several of
	 * them extend, so the most specific type is rebuilt. An exception of any other type is
	 * returned as is, and a null exception falls through every branch and comes back as null.
	 */
	public static Exception convertException(
			PersistableBundle metrics,
			Exception exception) {
		try {
			String report = buildMetricsReport(metrics, exception);
			Exception newException;
			// The version test comes first and short-circuits, so SessionException, which exists
			// only from API level 29, is not referenced on older releases.
			if ((Build.VERSION.SDK_INT >= 29)
					&& (exception instanceof MediaDrm.SessionException)) {
				newException = SessionErrorFactory.createSessionException(
						1,
						exception.getMessage() + report);
				// The copied stack trace points at where the original was thrown rather than at
				// this method.
				newException.setStackTrace(exception.getStackTrace());
				return newException;
			} else if (exception instanceof MediaDrm.MediaDrmStateException) {
				// The state exception becomes its parent type, IllegalStateException, and the
				// original class name is appended to the message so it is not lost; the report
				// header also notes the conversion.
				newException = new IllegalStateException(
						exception.getMessage() + exception.getClass().getName()
								+ report);
				newException.setStackTrace(exception.getStackTrace());
				return newException;
			} else if (exception instanceof MediaDrmResetException) {
				newException = new MediaDrmResetException(
						exception.getMessage() + report);
				newException.setStackTrace(exception.getStackTrace());
				return newException;
			} else if (exception instanceof NotProvisionedException) {
				newException = new NotProvisionedException(
						exception.getMessage() + report);
				newException.setStackTrace(exception.getStackTrace());
				return newException;
			} else if (exception instanceof DeniedByServerException) {
				newException = new DeniedByServerException(
						exception.getMessage() + report);
				newException.setStackTrace(exception.getStackTrace());
				return newException;
			} else if (exception instanceof ResourceBusyException) {
				newException = new ResourceBusyException(
						exception.getMessage() + report);
				newException.setStackTrace(exception.getStackTrace());
				return newException;
			} else if (exception instanceof UnsupportedSchemeException) {
				newException = new UnsupportedSchemeException(
						exception.getMessage() + report);
				newException.setStackTrace(exception.getStackTrace());
				return newException;
			} else if (exception instanceof MediaDrmException) {
				newException = new MediaDrmException(
						exception.getMessage() + report);
				newException.setStackTrace(exception.getStackTrace());
				return newException;
			}
		} catch (Exception e) {
		}
		// Reached when no branch matched or when building the report or the new exception threw.
		return exception;
	}
	
	/**
	 * Example: an input of 0 becomes a Date of 32400000 ms, which formats in UTC as 09:00:00.000
	 * on the epoch day, followed by the fixed suffix.
	 */
	private static String formatTimestamp(long ms) {
		// The zone suffix is fixed text; the Date is shifted by nine hours and formatted in UTC.
		long KST = 32400000L;
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(ms + KST)) + " GMT +09:00";
	}
	
	/**
	 * Walks nested PersistableBundles depth first by calling getPersistableBundle on every key;
	 * keys that hold other types give null or an exception, which is swallowed.
	 */
	private static void traverseBundle(PersistableBundle bundle) {
		Iterator keyIterator = bundle.keySet().iterator();
		while (keyIterator.hasNext()) {
			String k = (String) keyIterator.next();
			try {
				PersistableBundle b = bundle.getPersistableBundle(k);
				if (b != null)
					traverseBundle(b);
			} catch (Exception e) {
			}
		}
	}
	
	private static String buildMetricsReport(
			PersistableBundle metrics, Exception exception) {
		// With no metrics or no exception the report is empty, so convertException appends nothing
		// to the message.
		if ((metrics == null) || (exception == null))
			return "";
		StringBuilder header = new StringBuilder();
		Set<String> keys = metrics.keySet();
		
		header.append("\n" + "==MediaDrm instance metrics data: Start=="
				+ "\n");
		if ((exception instanceof MediaDrm.MediaDrmStateException)) {
			header.append("MediaDrmStateException is converted to IllegalStateException.\n");
		}
		
		header.append("<MediaDrmMetrics.Constants>" + "\n");
		boolean hasOtherKeys = false;
		// Keys are printed in the bundle's key-set order, which need not match the order of the
		// static lists.
		for (String key : keys) {
			if (countKeys.contains(key)) {
				header.append(key + ": " + metrics.getLong(key) + "\n");
			} else if (errorListKeys.contains(key)) {
				header.append(key + ": [" + "\n");
				// Example: the array {5, 7} gives "key: [", "  5,", "  7," on separate lines;
				// deleting the character two places from the end removes the last comma, leaving "
				// 7" and then "]".
				for (long num : metrics.getLongArray(key)) {
					header.append("  " + num + "," + "\n");
				}
				// drop the comma after the last entry
				header.deleteCharAt(header.length() - 2).append("]\n");
			} else if (sessionTimeKeys.contains(key)) {
				header.append(key + ": [" + "\n");
				PersistableBundle sessionTimes = metrics.getPersistableBundle(key);
				// Each session adds an id line and a formatted time line.
				for (String sessionId : sessionTimes.keySet()) {
					header.append("  session id: " + sessionId + "," + "\n");
					header.append("  value: "
							+ formatTimestamp(sessionTimes.getLong(sessionId))
							+ "\n");
				}
				// Removing the final newline and then appending "\n]\n" puts the closing bracket
				// on its own line; for an empty nested bundle it removes the newline after "[" and
				// adds it back.
				header.deleteCharAt(header.length() - 1).append("\n]\n");
			} else {
				hasOtherKeys = true;
			}
		}
		// Unlisted keys are not printed one by one; the bundle's full toString is appended once,
		// after the walk over nested bundles.
		if (hasOtherKeys) {
			header.append("<All Metrics Value>" + "\n");
			traverseBundle(metrics);
			header.append(metrics.toString());
		}
		header.append("\n" + "==MediaDrm instance metrics data: End==");
		// The report is logged on every call as well as returned for the exception message.
		MediaLog.info("MetricsUtil", header.toString());
		return header.toString();
	}
}
