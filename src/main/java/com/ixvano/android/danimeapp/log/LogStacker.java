/*
 * Holds the in-memory log as one StringBuffer of timestamped lines, each ended by CRLF, with any
 * CR or LF inside a message swapped for placeholder tokens so each entry stays on one line. Once
 * the text, measured with line breaks restored, reaches 50 KB, the oldest lines are dropped. A
 * suspend flag, set by stop and cleared by start, makes stack ignore messages, while appendEndLine
 * still writes.
 */
package com.ixvano.android.danimeapp.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

class LogStacker {

    private static final int LOG_APP_LIMIT_SIZE = 50 * 1024; // 50 KB
    private static final String STRING_LF = "###LF###";
    private static final String STRING_CR = "###CR###";
    private static final String CRLF = "\r\n";
    private static final String CR = "\r";
    private static final String LF = "\n";

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static LogStacker sInstance;

    private boolean mIsSuspend = false;
    private StringBuffer mLogBuffer = new StringBuffer();

    public LogStacker() {
    }

    private void adjustLogSize() {
        int lineSize = 0;
        // An empty buffer would still split into one element, so it is treated as zero lines and
        // the loop is skipped.
        if (!mLogBuffer.toString().isEmpty()) {
            lineSize = getPrintLines(mLogBuffer.toString()).length;
        }
        for (int i = 0; i < lineSize; i++) {
            // Size is measured in the form getLog returns, with line breaks restored; each pass
            // drops one line, up to as many passes as there are lines.
            if (replaceLineBreak(mLogBuffer.toString()).getBytes().length < LOG_APP_LIMIT_SIZE) {
                break;
            }
            // delete oldest line
            String log = Pattern.compile("^.*\r\n").matcher(mLogBuffer.toString()).replaceFirst("");
            mLogBuffer = new StringBuffer(log);
        }
    }

    /**
     * Add date time... "yyyy/MM/dd HH:mm:ss.SSS"
     *
     */
    private void appendDateTime() {
        String strDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        mLogBuffer.append(strDate).append(" ");
    }

    static public LogStacker getInstance() {
        if (sInstance == null) {
            sInstance = new LogStacker();
        }
        return sInstance;
    }

    private String[] getPrintLines(String str) {
        return str.split(CRLF);
    }

    private String replaceLineBreak(String str) {
        return replaceLineBreak(str, true);
    }

    private String replaceLineBreak(String str, boolean reverse) {
        if (reverse) {
            return str.replaceAll(STRING_CR, CR).replaceAll(STRING_LF, LF);
        } else {
            // CR is replaced before LF, so a message's CRLF becomes "###CR######LF###", which the
            // reverse branch turns back into CRLF.
            return str.replaceAll(CR, STRING_CR).replaceAll(LF, STRING_LF);
        }
    }

    private void write(String message) {
        appendDateTime();
        mLogBuffer.append(" : ");
        String log = replaceLineBreak(message, false);
        mLogBuffer.append(log).append(CRLF);
        adjustLogSize();
    }

    /**
     * Adds at most one queued additional log, then the error code line, so the code is always the
     * last line written.
     */
    public void appendEndLine(String code) {
        String additional = AdditionalLogContainer.Companion.getInstance().dequeueAdditionalLog();
        if (additional != null && !additional.isEmpty()) {
            write(additional);
        }

        write("AlertErrorCode:" + code);
    }

    public void clear() {
        // Only the text is dropped; the suspend flag keeps its state.
        mLogBuffer = new StringBuffer();
    }

    public String getLog() {
        return replaceLineBreak(mLogBuffer.toString());
    }

    public boolean isSuspend() {
        return mIsSuspend;
    }

    public void stack(String message) {
        if (!mIsSuspend) {
            write(message);
        }
    }

    public void start() {
        mIsSuspend = false;
    }

    public void stop() {
        mIsSuspend = true;
    }
}
