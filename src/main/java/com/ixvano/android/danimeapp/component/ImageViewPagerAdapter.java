/*
 * Serves a fixed list of image resources as ViewPager pages. One width-fitting ImageView is
 * created per resource in the constructor and then reused: instantiateItem adds the stored view to
 * the container, and destroyItem removes it again.
 */
package com.ixvano.android.danimeapp.component;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * いわゆるPagerAdapter。ImageViewを画像に合わせて広げて、リソースを表示する。
 */
public class ImageViewPagerAdapter extends PagerAdapter {
    private final ArrayList<ImageView> mImageViews = new ArrayList<>();

    /**
     *
     * @param context Adapterを使うViewPagerのContext
     * @param resources 表示したい画像の登録されているリソースID
     * @param paddingDp ページの左右の余白をdpで指定する。
     */
    public ImageViewPagerAdapter(Context context, int[] resources, int paddingDp) {
        // Converts dp to pixels, dropping the fraction; for example, 16 dp at density 2.625 gives
        // 42 px.
        int paddingPx = (int) (paddingDp * context.getResources().getDisplayMetrics().density);

        for (int resource : resources) {
            AspectFitByWidthImageView imageView = new AspectFitByWidthImageView(context);
            imageView.setImageResource(resource);
            imageView.setPadding(paddingPx, 0, paddingPx, 0);

            mImageViews.add(imageView);
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mImageViews.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The same view instance is returned for a position every time, so it must be removed in
        // destroyItem before it is added again.
        ImageView imageView = mImageViews.get(position);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
