/*
 * Shows a timed, styled text alert on top of other views, built from QoE alert data. showQoeAlert
 * turns the title, subtitle and message into a list of text-and-style pairs, picks a gravity from
 * the position string and passes both to showAlert. showAlert replaces the current segments,
 * renders them sized against the view's height, shows the view and schedules hiding. One handler
 * holds the pending hide, so each new alert or hideAlert cancels the previous one.
 */
package ini.dcm.mediaplayer.ibis;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.plugin.NativePlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OnScreenAlertView extends TextView {

    /**
     * Style of the blank-line separator between parts. Its size is 2 on the 100-unit reference, so
     * about 14 px on a 720 px view, and its color stays at the builder default of 0.
     */
    private static final OnScreenAlertView.TextStyle separatorStyle = new OnScreenAlertView.TextStyle.TextStyleBuilder().setSize(2, StyleUtil.REF_FRAME_HEIGHT).build();

    /**
     * Pairs of String text and TextStyle, where the style may be null; each showAlert replaces the
     * whole list.
     */
    private List segments = new ArrayList();

    private Handler handler;
    /**
     * Concatenates the segments in order. A null style keeps the view's own text color and size.
     */
    private void renderText(int viewHeight){
        CharSequence spanSequence = new SpannableString("");
        for(Iterator iterator = segments.iterator(); iterator.hasNext();){
            Pair pair = (Pair)iterator.next();
            String content = (String)pair.first;
            OnScreenAlertView.TextStyle textStyle = (OnScreenAlertView.TextStyle)pair.second;
            if(textStyle != null){
                spanSequence = TextUtils.concat(spanSequence, styleText(content, textStyle, viewHeight));
            }else{
                spanSequence = TextUtils.concat(spanSequence, content);
            }
        }
        setText(spanSequence);
    }

    private void clearSegments(){
        segments.clear();
    }

    /**
     * Order matters: the segments are set before rendering, rendering uses the view's current
     * height, and only then is the view shown and the hide posted after duration milliseconds.
     */
    private void showAlert(List corpus, int alignment, int duration){
        clearSegments();
        segments.addAll(corpus);
        bringToFront();
        setGravity(alignment);
        renderText(getHeight());
        setVisibility(VISIBLE);

        // Cancels any earlier hide so only the latest timeout closes the view. This clears every
        // callback and message on the handler.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OnScreenAlertView.this.setVisibility(GONE);
            }
        }, duration);
    }

    /**
     * Empty or missing parts are skipped, and a separator goes before a part only when something
     * precedes it, so there are no leading blank lines. A missing viewInfo leaves every part
     * unstyled and the position centered. If all three texts are empty, only a warning is logged
     * and the current alert is left unchanged.
     */
    public void showQoeAlert(NativePlugin.QOEHighlyCriticalInfo highlyCriticalInfo, NativePlugin.QOEViewInfo viewInfo, String eventName, int timeout) {
        // At most five entries: three texts and two separators.
        List corpus = new ArrayList(5);
        String title = null;
        String subtitle = null;
        String message = null;
        NativePlugin.QOEViewDetailInfo titleInfo = null;
        NativePlugin.QOEViewDetailInfo subtitleInfo = null;
        NativePlugin.QOEViewDetailInfo messageInfo = null;
        if (highlyCriticalInfo != null) {
            title = highlyCriticalInfo.title;
            subtitle = highlyCriticalInfo.subtitle;
            message = highlyCriticalInfo.message;
        }
        if (viewInfo != null) {
            titleInfo = viewInfo.titleInfo;
            subtitleInfo = viewInfo.subtitleInfo;
            messageInfo = viewInfo.messageInfo;
        }

        if (!TextUtils.isEmpty(title))
        {
            if (corpus.size() > 0)
                corpus.add(new Pair("\n\n", separatorStyle));
            corpus.add(new Pair(title, buildStyle(titleInfo)));
        }

        if (!TextUtils.isEmpty(subtitle))
        {
            if (corpus.size() > 0)
                corpus.add(new Pair("\n\n", separatorStyle));
            corpus.add(new Pair(subtitle, buildStyle(subtitleInfo)));
        }

        if (!TextUtils.isEmpty(message))
        {
            if (corpus.size() > 0)
                corpus.add(new Pair("\n\n", separatorStyle));
            corpus.add(new Pair(message, buildStyle(messageInfo)));
        }

        String position = "CENTER";
        if (viewInfo != null && viewInfo.position != null)
        {
            position = viewInfo.position;
        }
        // The values are Android Gravity bit sums; for example 51 is TOP (48) | LEFT (3), and 85
        // is BOTTOM (80) | RIGHT (5). An unknown position logs a warning and keeps the centered
        // default.
        int gravity = 17;
        switch (position)
        {
            case "TOP_LEFT":
                gravity = 51;
                break;
            case "TOP_RIGHT":
                gravity = 53;
                break;
            case "CENTER":
                gravity = 17;
                break;
            case "UNDER_LEFT":
                gravity = 83;
                break;
            case "UNDER_RIGHT":
                gravity = 85;
                break;
            default:
                MediaLog.warn("OnScreenAlertView", "position is not set or invalid: " + position);
        }

        if (corpus.size() == 0)
        {
            MediaLog.warn("OnScreenAlertView", "no text data in the alert message");
        }
        else
            showAlert(corpus, gravity, timeout);
    }

    /**
     * The detail info supplies the size on the 100-unit reference, the color and the flags. An
     * empty or unparseable color becomes -1, which is opaque white.
     */
    private OnScreenAlertView.TextStyle buildStyle(NativePlugin.QOEViewDetailInfo detailInfo) {
        if (detailInfo == null)
            return null;
        else
            return new OnScreenAlertView.TextStyle.TextStyleBuilder().setSize(detailInfo.fontSize, StyleUtil.REF_FRAME_HEIGHT).setColor(StyleUtil.colorOrDefault(detailInfo.fontColor, -1)).setStyle(detailInfo.fontStyleBold, detailInfo.fontStyleItalic, detailInfo.underline).build();
    }

    private static SpannableString styleText(String text, OnScreenAlertView.TextStyle style, int viewHeight) {
        SpannableString spanSequence = new SpannableString(text);
        if (style != null)
        {
            int spanLength = spanSequence.length();
            spanSequence.setSpan(new ForegroundColorSpan(style.color), 0, spanLength, 0);
            // Bit 1 is bold and bit 2 is italic, so both together give 3, bold italic.
            spanSequence.setSpan(new StyleSpan((style.bold ? 1 : 0) | (style.italic ? 2 : 0)), 0, spanLength, 0);
            if (style.underline)
                spanSequence.setSpan(new UnderlineSpan(), 0, spanLength, 0);
            // The size is clamped to 2..30 on the 100-unit reference, then scaled to the view as
            // size * viewHeight / 100. For example, 10 on a 720 px view gives 72 px, and 50 is
            // clamped to 30, giving 216 px.
            float fontSize = StyleUtil.clamp(StyleUtil.MIN_FRAME_SIZE, style.fontSize, 30.0F);
            MediaLog.info("OnScreenAlertView", "fontSize="+fontSize+" displayHeight="+viewHeight);
            spanSequence.setSpan(new AbsoluteSizeSpan((int)((fontSize * (float)viewHeight) / StyleUtil.REF_FRAME_HEIGHT)), 0, spanLength, 0);
        }
        return spanSequence;
    }

    public static abstract class StyleUtil
    {

        public static int colorOrDefault(String cString, int defaultValue)
        {
            return parseColorOrDefault(cString, defaultValue);
        }

        public static float clamp(float minval, float value, float maxval)
        {
            return clampFloat(minval, value, maxval);
        }

        private static final int REF_FRAME_HEIGHT = 100;
        private static final int MIN_FRAME_SIZE = 2;

        private static float clampFloat(float minval, float value, float maxval)
        {
            if (value < minval)
                return minval;
            if (value > maxval)
                return maxval;
            else
                return value;
        }

        private static int parseColorOrDefault(String colorString, int defaultColor)
        {
            if (TextUtils.isEmpty(colorString))
                return defaultColor;
            try
            {
                return Color.parseColor(colorString);
            }
            catch (IllegalArgumentException e)
            {
                return defaultColor;
            }
        }
    }

    public static final class TextStyle
    {

        /**
         * Font size in units of the reference height that styleText scales from.
         */
        public final float fontSize;
        public final int sizeScale;
        public final int color;
        public final boolean bold;
        public final boolean italic;
        public final boolean underline;

        private TextStyle(float fontSize, int sizeScale, int color, boolean bold, boolean italic, boolean underline)
        {
            this.fontSize = fontSize;
            this.sizeScale = sizeScale;
            this.color = color;
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
        }

        public static class TextStyleBuilder
        {

            public TextStyleBuilder setSize(float value, int scale)
            {
                size = value;
                this.scale = scale;
                return this;
            }

            public TextStyleBuilder setStyle(boolean bold, boolean italic, boolean underline)
            {
                this.bold = bold;
                this.italic = italic;
                this.underline = underline;
                return this;
            }

            public TextStyleBuilder setColor(int color)
            {
                this.color = color;
                return this;
            }

            public OnScreenAlertView.TextStyle build()
            {
                return new OnScreenAlertView.TextStyle(size, scale, color, bold, italic, underline);
            }

            private float size;
            private int scale;
            private int color;
            private boolean bold;
            private boolean italic;
            private boolean underline;

            /**
             * Defaults are size 10 and scale 2; color and the style flags start as 0 and false.
             */
            public TextStyleBuilder()
            {
                size = 10F;
                scale = 2;
            }
        }

    }

    public OnScreenAlertView(Context context) {
        super(context);
        // Util picks the current thread's looper when it has one, otherwise the main looper; the
        // delayed hide and its cancellation run on that handler.
        handler = Util.createHandlerForCurrentOrMainLooper();
        applyDefaults();
    }

    /**
     * Translucent black backdrop (alpha 216 of 255) with white, centered text.
     */
    private void applyDefaults() {
        setBackgroundColor(Color.argb(216, 0, 0, 0));
        setTextColor(-1);
        setGravity(Gravity.CENTER);
    }

    /**
     * Hides the view at once and drops any pending delayed hide.
     */
    public void hideAlert(){
        setVisibility(GONE);
        handler.removeCallbacksAndMessages(null);
    }
}
