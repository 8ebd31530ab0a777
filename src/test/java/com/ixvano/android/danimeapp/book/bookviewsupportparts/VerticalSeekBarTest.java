/*
 * Drives a VerticalSeekBar with raw touch events and checks that the y position sets progress in
 * proportion to the view's height, clamped to 0 and max. With max 200 on a 400-pixel-tall bar, y
 * 300 gives 300 / 400 × 200 = 150; y 520 and y -40 fall outside and clamp.
 */
package com.ixvano.android.danimeapp.book.bookviewsupportparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The vertical page slider of the viewer: a drag's height picks the page, clamped to the ends. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class VerticalSeekBarTest {

    @Test
    public void dragHeightSetsProgressAndIsClamped() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(200);
        // A 40 by 400 layout sets the height that touch positions are divided by.
        bar.layout(0, 0, 40, 400);
        // A one-element array so the anonymous listener can record the value it is handed.
        final int[] reported = {-1};
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                assertTrue(fromUser);
                reported[0] = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The down event is at y 0; the later events give the positions that are checked.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 0, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 20, 300, 0));
        // 300 of 400 pixels on a max of 200 gives 150, and the listener receives the same value
        // with fromUser true.
        assertEquals(150, bar.getProgress());
        assertEquals(150, reported[0]);

        // The up event still moves the thumb: y 520 is past the bottom, so progress clamps to max.
        bar.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 20, 520, 0));
        assertEquals(200, bar.getProgress());
        // A move arriving after the up is still applied; y -40 is above the top and clamps to 0.
        bar.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 20, -40, 0));
        assertEquals(0, bar.getProgress());
    }
}
