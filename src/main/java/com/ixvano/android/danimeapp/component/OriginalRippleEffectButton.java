/*
 * A button whose touch listener drives the pressed ripple of another view. setUpRippleEffect
 * installs a listener that forces that view's RippleDrawable into the pressed and enabled state on
 * press or on a move while still pressed, and clears the state on any other event. If the other
 * view's background is not a RippleDrawable, nothing changes.
 */
package com.ixvano.android.danimeapp.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.ixvano.android.danimeapp.log.Log;

public class OriginalRippleEffectButton extends AppCompatButton {

    public OriginalRippleEffectButton(Context context) {
        super(context);
    }

    public OriginalRippleEffectButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void forceRippleAnimation(View view) {
        Drawable background = view.getBackground();
        if (background instanceof RippleDrawable) {
            ((RippleDrawable) background).setState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled});
        }
    }

    private void hideRippleAnimation(View view) {
        Drawable background = view.getBackground();
        if (background instanceof RippleDrawable) {
            ((RippleDrawable) background).setState(new int[] {});
        }
    }

    @Override
    public boolean performClick() {
        Log.v("perform click enter");
        return super.performClick();
    }

    public void setUpRippleEffect(View rippleEffectView) {
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // 触ってるとき、触ってるとき（スライド中）はRippleをアニメーションを表示する。
                // それ以外のときはアニメーションを表示しない。
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    forceRippleAnimation(rippleEffectView);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE  && view.isPressed()) {
                    forceRippleAnimation(rippleEffectView);
                } else {
                    hideRippleAnimation(rippleEffectView);
                }
                // Returning false lets the button's own touch handling run, so clicks still reach
                // performClick.
                return false;
            }
        });
    }
}
