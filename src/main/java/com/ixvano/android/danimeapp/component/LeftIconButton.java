/*
 * A button that draws a bitmap icon to the left of its text. The icon drawable, its padding and
 * its size are read from styled attributes and scaled once into a square bitmap. onDraw shifts the
 * text right and draws the icon beside it, centered vertically. The one-argument constructor reads
 * no attributes, so a button built that way draws like a plain button.
 */
package com.ixvano.android.danimeapp.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.TypedArrayKt;

import unnamed.StyleableIds;

/**
 * Buttonの左側にAndroidResourceのdrawableを表示するクラス。
 */
public class LeftIconButton extends AppCompatButton {
    private Drawable mDrawable;
    private int mIconSize;
    private int mIconPadding;

    public LeftIconButton(Context context) {
        super(context);
    }

    public LeftIconButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        storeAttributes(context, attrs);
    }

    public LeftIconButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        storeAttributes(context, attrs);
    }

    // IconSizeを必要なときに使うために、渡されたresource attributesを保持する。
    private void storeAttributes(Context context, AttributeSet attributeSet) {
        // The lambda reads indexes 0, 1 and 2 as drawable, padding and size; TypedArrayKt.use
        // recycles the array after the lambda runs.
        TypedArrayKt.use(context.getTheme().obtainStyledAttributes(attributeSet, StyleableIds.LeftIconButton, 0, 0), (TypedArray typedArray) -> {
            // BitmapDrawable以外のdrawableを指定した場合はキャストでエラーになる
            Drawable drawable = typedArray.getDrawable(0);
            mIconSize = typedArray.getDimensionPixelSize(2, 0);
            mIconPadding = typedArray.getDimensionPixelSize(1, 0);

            // An icon is built only when both a drawable and a non-zero size are set; otherwise
            // mDrawable stays null and onDraw skips the icon.
            if (drawable != null && mIconSize != 0) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                mDrawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, mIconSize, mIconSize, true));

                mDrawable.setBounds(0, 0, mIconSize, mIconSize);
            }
            return typedArray;
        });
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (null == mDrawable || mIconSize == 0) {
            super.onDraw(canvas);
            return;
        }

        // Drawable表示のときは(アイコンサイズ + Padding)の半分だけテキストを右に移動させる。
        canvas.save();
        // For example, a size of 40 and padding of 10 shift the text 25 px to the right.
        canvas.translate((mIconSize + mIconPadding) / 2.0f, 0);
        super.onDraw(canvas);
        canvas.restore();

        canvas.save();

        // テキストの左側、縦方向中央にアイコンを描画する。
        int textWidth = (int) getPaint().measureText(getText().toString());
        // With a width of 300, a text width of 100, a size of 40 and padding of 10, the icon's x
        // is 100 - 20 - 10 = 70. With a height of 60, its y is 10. The integer divisions drop odd
        // halves.
        canvas.translate((getWidth() - textWidth) / 2 - (mIconSize / 2) - mIconPadding, (getHeight() - mIconSize) / 2.0f);
        mDrawable.draw(canvas);

        canvas.restore();
    }
}
