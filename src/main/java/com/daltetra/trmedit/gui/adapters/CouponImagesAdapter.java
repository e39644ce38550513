/*
 * Pager adapter showing one image page for each coupon image, built once from the coupons given at
 * construction.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.model.Coupon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CouponImagesAdapter extends PagerAdapter {

    private WeakReference<Context> context;
    private ArrayList<Bitmap> imageBitmaps;

    public CouponImagesAdapter(Context context, List<Coupon> campaigns) {
        this.context = new WeakReference<>(context);

        imageBitmaps = new ArrayList<>();

        // Coupons without an image are skipped, so page positions index the bitmap list, not the
        // coupon list; three coupons with an imageless middle one give two pages.
        for(Coupon c : campaigns) {
            if(c.getImage() != null) {
                imageBitmaps.add(c.getImage());
            }
        }
    }

    @Override
    public int getCount() {
        return (imageBitmaps == null) ? 0 : imageBitmaps.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        boolean result;
        try {
            // A key that is not an ImageView fails the cast and counts as no match.
            result = (view == (ImageView) object);
        } catch(ClassCastException cce) {
            result = false;
        }

        return result;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView view = (ImageView) LayoutInflater.from(context.get()).inflate(R.layout.item_home_gallery, container, false);
        view.setImageBitmap(imageBitmaps.get(position));

        // The inflated view is added to the container and returned as the page key, which
        // destroyItem later removes.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object item) {
        container.removeView((View) item);
    }
}
