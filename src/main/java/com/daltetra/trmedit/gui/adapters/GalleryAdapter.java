/*
 * Pager adapter that shows one ImageView page per image URL. Each image is loaded through a single
 * Picasso instance shared by all GalleryAdapter objects. The constructors copy the list and add
 * its first URL again at the end, so N images give N+1 pages, and the last page repeats the first.
 * instantiateItem inflates a page and adds it to the container. destroyItem removes it. The
 * ImageView itself serves as the page key, and isViewFromObject compares by identity.
 */
package com.daltetra.trmedit.gui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.gui.TrasmediterraneaApplication;
import com.daltetra.trmedit.utils.Settings;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends PagerAdapter {


    /**
     * Held weakly so the adapter does not keep the Context alive; instantiateItem calls get() when
     * inflating and relies on it still being there.
     */
    private WeakReference<Context> context;
    private ArrayList<String> imageURLs;
    private int placeholderResource = 0;

    /**
     * Shared image loader, built once and reused for every page.
     */
    private static Picasso picasso;

    /**
     * Built from the application's Picasso builder on the first call, then cached in the static
     * field for every later page and adapter.
     */
    private static Picasso getPicasso() {
        if (picasso == null) {
            picasso = TrasmediterraneaApplication.picassoBuilder.build();
        }
        return picasso;
    }

    public GalleryAdapter(Context context, List<String> images) {
        this.context = new WeakReference<>(context);
        this.imageURLs = new ArrayList<>(images);
        // Needs a non-empty list, since get(0) on an empty one throws IndexOutOfBoundsException.
        // For example, [a, b, c] becomes [a, b, c, a], and getCount returns 4.
        this.imageURLs.add(images.get(0));
    }

    public GalleryAdapter(Context context, List<String> images, int placeHolder) {
        this.context = new WeakReference<>(context);
        this.imageURLs = new ArrayList<>(images);
        this.imageURLs.add(images.get(0));
        // A value of 0 means no placeholder; instantiateItem picks its loading branch by checking
        // for 0.
        this.placeholderResource = placeHolder;
    }

    @Override
    public int getCount() {
        return imageURLs == null ? 0 : imageURLs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        try {
            // An object that is not an ImageView throws ClassCastException on the cast, which is
            // caught and reported as false.
            return view == (ImageView) object;
        } catch (ClassCastException e) {
            return false;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        Settings.logDebug("Image url: "+imageURLs.get(position).replace("http:", "https:"));
        ImageView v = (ImageView) LayoutInflater.from(context.get()).inflate(R.layout.item_home_gallery, container, false);
        // Only this branch sets a placeholder, and its callbacks do nothing; the other branch logs
        // the outcome at debug level.
        if (placeholderResource != 0) {
            getPicasso()
                    .load(imageURLs.get(position).replace("http:", "https:"))
                    .placeholder(placeholderResource)
                    .into(v, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        } else {
            getPicasso()
                    .load(imageURLs.get(position).replace("http:", "https:"))
                    .into(v, new Callback() {
                        @Override
                        public void onSuccess() {
                            Settings.logDebug("Succes gallery");
                        }

                        @Override
                        public void onError(Exception e) {
                            Settings.logDebug("Error gallery");
                        }
                    });
        }
        // The page must be added to the container here; the returned view is the key that
        // destroyItem later removes.
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
