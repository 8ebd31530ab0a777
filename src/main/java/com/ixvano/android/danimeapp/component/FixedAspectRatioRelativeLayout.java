/*
 * Forces the layout to a square by shrinking its larger measured side to match the smaller one.
 * onMeasure reads the sizes from both incoming specs and replaces the larger side with an EXACTLY
 * spec equal to the smaller side. The other spec keeps its original mode. RelativeLayout then
 * measures its children against the adjusted specs.
 */
package com.ixvano.android.danimeapp.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 画像のアスペクト比を固定するコンポーネント
 */
public class FixedAspectRatioRelativeLayout extends RelativeLayout {

    /**
     * コンストラクタ(１）
     *
     * @param context コンテキスト
     */
    public FixedAspectRatioRelativeLayout(Context context) {
        super(context);
    }

    /**
     * コンストラクタ(２）
     *
     * @param context コンテキスト
     * @param attrs   属性
     */
    public FixedAspectRatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * コンストラクタ(３）
     *
     * @param context      コンテキスト
     * @param attrs        属性
     * @param defStyleAttr スタイル
     */
    public FixedAspectRatioRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * 画像のベース比率を元に横幅と縦幅を算定
     *
     * @param widthSpec  画像の横幅
     * @param heightSpec 画像の縦幅
     */
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int widthMeasureSpec;
        int heightMeasureSpec;

        int height = MeasureSpec.getSize(heightSpec);
        int width = MeasureSpec.getSize(widthSpec);

        // Example: width 1080 and height 720 give 0.67, so width becomes 720 EXACTLY. A width of 0
        // gives Infinity or NaN, which fails this test, so the height is then forced to 0.
        if (((float)height / (float)width) < 1.0f) {
            // 高さとアスペクト比をもとに横幅の幅を設定
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((float) height / 1.0f), MeasureSpec.EXACTLY);
            heightMeasureSpec = heightSpec;
        } else {
            // Equal sizes also land here, so the height becomes EXACTLY the width.
            widthMeasureSpec = widthSpec;
            // 横幅とアスペクト比を元に高さを設定
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) ((float) width * 1.0f), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
