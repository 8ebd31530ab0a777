/*
 * Computes a per-call sequence number, pattern code and ID for a fixed set of RPC names. All state
 * is kept in static fields and persisted to shared preferences after each accepted call. calculate
 * is the entry point: on its first call it opens and loads the preferences, then it decides
 * whether a new sequence begins, picks a pattern from the RPC's group, and records flags that
 * steer the next call. The getters only return what the last calculate left.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class SequenceParameters {
  /**
   * calculate accepts only these names; any other name returns false and leaves all state
   * untouched.
   */
  public static final List<String> rpcNames =
      Arrays.asList("rpc_getRPCookieOTP",
                    "rpc_getRPCookieOTPNoIdApp",
                    "rpc_getRPCookieOTPInBackground",
                    "rpc_verifyRPCookie",
                    "rpc_setRPCookieWebView",
                    "rpc_setRPCookie",
                    "rpc_setRPCookieParallel",
                    "rpc_getRPCookieValue",
                    "rpc_hasRefreshToken",
                    "rpc_refreshRPCookieOTP",
                    "rpc_logoutRPCookie",
                    "rpc_getRPCookieOTPMulti",
                    "rpc_setDaccountIDMulti",
                    "rpc_refreshRPCookieOTPMulti",
                    "rpc_getRPCookie",
                    "rpc_getRPCookieMulti",
                    "rpc_getRPCookieValueNoId",
                    "rpc_getRPCookieValueMulti",
                    "rpc_logoutRPCookieMulti",
                    "rpc_deleteMulti",
                    "rpc_getMultiList");

  /**
   * After a background call to one of these, the next calculate starts a new sequence regardless
   * of elapsed time.
   */
  public static final List<String> incrementNames =
      Arrays.asList("rpc_setRPCookieWebView",
                    "rpc_setRPCookie",
                    "rpc_setRPCookieParallel",
                    "rpc_getRPCookieValue",
                    "rpc_getRPCookie",
                    "rpc_getRPCookieMulti",
                    "rpc_getRPCookieValueNoId",
                    "rpc_getRPCookieValueMulti");

  /**
   * Index order matters: calculate reads index 1 for retry patterns and index 3 for the verify
   * check. A name in no group falls back to "F", or to "E_F" after a verify.
   */
  public static final RpcGroup[] rpcGroups = {
      // getCookie
      new RpcGroup(Arrays.asList("rpc_getRPCookieOTP",
                                 "rpc_getRPCookieOTPNoIdApp",
                                 "rpc_getRPCookieOTPInBackground",
                                 "rpc_getRPCookieOTPMulti"),
                   "A",
                   "E_A"),
      // refreshCookie
      new RpcGroup(Arrays.asList("rpc_refreshRPCookieOTP",
                                 "rpc_refreshRPCookieOTPMulti"),
                   "B",
                   "E_B",
                   "D",
                   "E_D"),
      // logoutCookie
      new RpcGroup(Arrays.asList("rpc_logoutRPCookie",
                                 "rpc_logoutRPCookieMulti"),
                   "C",
                   "E_C"),
      // verify
      new RpcGroup(Arrays.asList("rpc_verifyRPCookie"),
                   "E",
                   "E_E")
  };

  /**
   * Opened once by initPreferences; while it is null, loading and saving do nothing.
   */
  public static SharedPreferences prefs = null;
  public static boolean first = true;
  /**
   * Counts sequences within one day and restarts at 1 when a new sequence falls on a different
   * date.
   */
  public static int sequenceNo = 1;
  public static String sequencePattern = null;
  public static String sequenceId = null;
  /**
   * Time of the last accepted call in milliseconds; 0 means none has been recorded.
   */
  public static long accessTime = 0L;
  public static String accessDate = null;
  public static boolean nextIncrement = false;
  public static boolean afterVerify = false;

  public static String getSequenceId() {
    Logger2.enter("SequenceParameter", "getSequenceId", null);
    Logger2.exitWith("SequenceParameter", "getSequenceId", null, sequenceId);
    return sequenceId;
  }

  /**
   * Returns false for unknown RPC names; otherwise it updates and saves the state and returns
   * true. The context is used only while first is true.
   */
  public static boolean calculate(Context context, String requestName, String rpcName,
                           boolean inBackground, boolean setGroupNo) {
    Logger2.enterWith("SequenceParameter", "calculate", null, context, requestName, rpcName, inBackground, setGroupNo);

    if (!rpcNames.contains(rpcName)) {
      Logger2.exitWith("SequenceParameter", "calculate", null, false);
      return false;
    }

    // Loading happens only while first is true, so values saved by an earlier run seed the fields.
    if (first) {
      initPreferences(context);
      loadPreferences();
      first = false;
    }

    long now = System.currentTimeMillis();

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(now);
    Date currentTime = calendar.getTime();
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    // The date is formatted as yyyy-MM-dd in the US locale and keys both the day-change check and
    // the sequence ID.
    String currentDate = sdf.format(currentTime);

    // A new sequence starts when flagged by the previous call or after 30 minutes without access.
    if (!nextIncrement && (accessTime == 0 || accessTime + 1000 * 60 * 30 >= now)) {
      // The sequence continues when the last call was within 30 minutes (1,800,000 ms) and no
      // increment is pending. The number and pattern stay the same; only a missing date is filled
      // in.
      if (accessDate == null) {
        accessDate = currentDate;
      }
    } else {
      // A new sequence on the same day increments the number, so 3 becomes 4; on a new day the
      // number resets to 1. The pattern is cleared so it is chosen again below.
      nextIncrement = false;
      if (currentDate.equals(accessDate)) {
        sequenceNo++;
      } else {
        sequenceNo = 1;
        accessDate = currentDate;
      }
      sequencePattern = null;
    }

    // A fresh sequence takes its group's normal pattern, such as "A" for rpc_getRPCookieOTP, and
    // clears the verify flag.
    if (sequencePattern == null) {
      sequencePattern = "F";
      for (RpcGroup group : rpcGroups) {
        if (group.methods().contains(rpcName)) {
          sequencePattern = group.normalPattern();
          break;
        }
      }
      afterVerify = false;
    } else if (afterVerify) {
      sequencePattern = "E_F";
      for (RpcGroup group : rpcGroups) {
        if (group.methods().contains(rpcName)) {
          sequencePattern = group.errorPattern();
          break;
        }
      }
    }

    // Background refresh calls with setGroupNo map "B" to "D" and "E_B" to "E_D"; other patterns
    // stay as they are.
    if (inBackground && setGroupNo &&
        rpcGroups[1].methods().contains(rpcName)) {
      if (rpcGroups[1].normalPattern().equals(sequencePattern)) {
        sequencePattern = rpcGroups[1].retryPattern();
      } else if (rpcGroups[1].errorPattern().equals(sequencePattern)) {
        sequencePattern = rpcGroups[1].retryErrorPattern();
      }
    }

    // With request name "login" and sequence number 2, the ID is the date, then "_login_", then
    // "2". A null name clears the ID.
    if (requestName != null) {
      sequenceId = currentDate + "_" + requestName + "_" + sequenceNo;
    } else {
      sequenceId = null;
    }

    if (inBackground && incrementNames.contains(rpcName)) {
      nextIncrement = true;
    } else {
      nextIncrement = false;
    }

    // Set only by a background verify that ended on pattern "E" or "E_E", and read by the next
    // call.
    if (inBackground &&
        "rpc_verifyRPCookie".equals(rpcName) &&
        (rpcGroups[3].normalPattern().equals(sequencePattern) ||
         rpcGroups[3].errorPattern().equals(sequencePattern))) {
      afterVerify = true;
    } else {
      afterVerify = false;
    }

    // Recording the time before saving keeps the 30-minute window measured from this call.
    accessTime = now;
    savePreferences();
    Logger2.exitWith("SequenceParameter", "calculate", null, true);
    return true;
  }

  /**
   * Returns the number as a string, such as "1".
   */
  public static String getSequenceNo() {
    Logger2.enterWith("SequenceParameter", "getSequenceNo", null, sequenceNo);
    return String.valueOf(sequenceNo);
  }

  public static String getSequencePattern() {
    Logger2.enter("SequenceParameter", "getSequencePattern", null);
    Logger2.exitWith("SequenceParameter", "getSequencePattern", null, sequencePattern);
    return sequencePattern;
  }

  /**
   * An existing preferences object is kept, so contexts passed later are ignored.
   */
  public static void initPreferences(Context context) {
    Logger2.enterWith("SequenceParameter", BrowserUtils.getCurrentMethodName(), null, context);
    if (prefs == null) {
      prefs = context.getSharedPreferences("sequence_parameter_inf",
                                           Context.MODE_PRIVATE);
    }
    Logger2.exitWith("SequenceParameter", BrowserUtils.getCurrentMethodName(), null, context);
  }

  public static void loadPreferences() {
    Logger2.enter("SequenceParameter", "loadPreferences", null);
    if (prefs != null) {
      // Each default matches the field's initial value, so empty preferences behave like a first
      // run.
      sequenceNo = prefs.getInt("sequence_no", 1);
      sequencePattern = prefs.getString("sequence_pattern", null);
      accessTime = prefs.getLong("access_time", 0);
      accessDate = prefs.getString("access_date", null);
      nextIncrement = prefs.getBoolean("is_next_increment", false);
      afterVerify = prefs.getBoolean("is_after_verify", false);
      Logger2.debug("SequenceParameter", "loadPreferences", sequenceNo);
      Logger2.debug("SequenceParameter", "loadPreferences", sequencePattern);
      Logger2.debug("SequenceParameter", "loadPreferences", BrowserUtils.formatDate(new Date(accessTime)));
      Logger2.debug("SequenceParameter", "loadPreferences", accessDate);
      Logger2.debug("SequenceParameter", "loadPreferences", nextIncrement);
      Logger2.debug("SequenceParameter", "loadPreferences", afterVerify);
    }
    Logger2.exit("SequenceParameter", "loadPreferences", null);
  }

  public static void savePreferences() {
    Logger2.enter("SequenceParameter", "savePreferences", null);
    if (prefs != null) {
      Logger2.debug("SequenceParameter", "savePreferences", sequenceNo);
      Logger2.debug("SequenceParameter", "savePreferences", sequencePattern);
      Logger2.debug("SequenceParameter", "savePreferences", BrowserUtils.formatDate(new Date(accessTime)));
      Logger2.debug("SequenceParameter", "savePreferences", accessDate);
      Logger2.debug("SequenceParameter", "savePreferences", nextIncrement);
      Logger2.debug("SequenceParameter", "savePreferences", afterVerify);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("sequence_no", sequenceNo);
      editor.putString("sequence_pattern", sequencePattern);
      editor.putLong("access_time", accessTime);
      editor.putString("access_date", accessDate);
      editor.putBoolean("is_next_increment", nextIncrement);
      editor.putBoolean("is_after_verify", afterVerify);
      // commit writes synchronously, so the state is stored by the time calculate returns.
      editor.commit();
    }
    Logger2.exit("SequenceParameter", "savePreferences", null);
  }

  /**
   * Names the RPCs of one kind along with the pattern codes used normally, after a verify, and for
   * background retries.
   */
  public static class RpcGroup {
    public final List methodNames;
    public final String normalPattern;
    public final String errorPattern;
    public final String retryPattern;
    public final String retryErrorPattern;

    /**
     * Retry patterns default to empty strings; calculate never compares against them for these
     * groups.
     */
    public RpcGroup(List methodNames, String normalPattern, String errorPattern) {
      this(methodNames, normalPattern, errorPattern, "", "");
    }

    public RpcGroup(List methodNames,
             String normalPattern,
             String errorPattern,
             String retryPattern,
             String retryErrorPattern) {
      this.methodNames = methodNames;
      this.normalPattern = normalPattern;
      this.errorPattern = errorPattern;
      this.retryPattern = retryPattern;
      this.retryErrorPattern = retryErrorPattern;
    }

    List methods() {
      return methodNames;
    }

    String normalPattern() {
      return normalPattern;
    }

    String errorPattern() {
      return errorPattern;
    }

    String retryPattern() {
      return retryPattern;
    }

    String retryErrorPattern() {
      return retryErrorPattern;
    }
  }
}
