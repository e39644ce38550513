/*
 * Shows one ship's details as an embedded screen. The caller supplies the Ship in the arguments,
 * and UtilsSupplier.fetchFleetShip delivers a string map that fills an expandable details list and
 * an image slideshow. The listener shows the loading view when the request starts and hides it on
 * success or error. Gallery URLs come from the map's ImageGallery JSON array: each entry's linkUrl
 * markup is cut to its inner text and appended to the server image base. A Handler runnable,
 * posted in onResume and removed in onPause, advances the slideshow every 3000 ms and reposts
 * itself after each successful step.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.gui.adapters.GalleryAdapter;
import com.daltetra.trmedit.gui.adapters.ShipDetailsAdapter;
import com.daltetra.trmedit.utils.Settings;
import com.daltetra.trmedit.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipDetailsFragment extends Fragment {

    public static final String TAG = "ShipDetailsFragment";
    /**
     * Bundle key the caller must use for the Ship, since this class builds no arguments itself.
     */
    public static final String ARGS_SELECTED_SHIP = "__selected_ship";

    private ExpandableListView detailsList;
    private ViewPager slideshowPager;
    /**
     * Shared by onResume, onPause and the runnable, so removeCallbacks cancels the same pending
     * tick that was posted.
     */
    private Handler handler = new Handler();
    private View loadingView;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            final ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_ship_details,
                container, false);

        // Null arguments leave selectedShip null, which is still passed to fetchFleetShip.
        Ship selectedShip = getArguments() != null ? (Ship) getArguments()
                .get(ARGS_SELECTED_SHIP) : null;
        this.slideshowPager = (ViewPager) layout
                .findViewById(R.id.ship_details_galleryPager);
        this.detailsList = (ExpandableListView) layout
                .findViewById(android.R.id.list);
        this.loadingView = layout.findViewById(R.id.ship_details_loadingView);

        UtilsSupplier.fetchFleetShip(selectedShip, new BaseCommListener(){
            @Override
            public void onCommStart() {
                super.onCommStart();
                
                loadingView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onCommSuccess(Object object) {

                // Any exception in the success path is caught here, for example a failed cast or a
                // null map reaching expandGroup. That leaves the loading view hidden and the list
                // or gallery only partly set up.
                try {
                    loadingView.setVisibility(View.GONE);

                    Map<String, String> map = (Map<String, String>) object;

                    // Initializing the ExpandableListView
                    detailsList.setAdapter(new ShipDetailsAdapter(getActivity(),
                            map));

                    // The second group (index 1) is opened at once, and the collapse listener
                    // re-expands it, so it cannot stay collapsed.
                    detailsList.expandGroup(1);
                    detailsList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

                        @Override
                        public void onGroupCollapse(int groupPosition) {
                            if (groupPosition == 1) {
                                detailsList.expandGroup(1);
                            }
                        }
                    });

                    List<String> urlList = new ArrayList<String>();
                    String imageGalery = "";

                    if (map !=null) {
                        // The gallery is a JSON array text stored under the ImageGallery key of
                        // the same map.
                        imageGalery = map.get("ImageGallery");
                    }
                    if (!StringUtils.isEmpty(imageGalery)) {
                        try {
                            // A JSONException from malformed text is caught below and skips every
                            // gallery entry.
                            JSONArray galleryArray = new JSONArray(imageGalery);
                            for (int i = 0; i < galleryArray.length(); i++) {
                                JSONObject item = galleryArray
                                        .optJSONObject(i);
                                String linkUrl = item.optString("linkUrl");
                                Settings.logDebug("linkURL " + linkUrl);
                                try {
                                    // Takes the text from just after the first '>' up to the first
                                    // closing "</a>", e.g. "<a href=x>pic.jpg</a>" gives
                                    // "pic.jpg". A missing "</a>" gives -1 and a substring
                                    // exception that skips only this entry.
                                    String url = linkUrl.substring(
                                            linkUrl.indexOf(">") + 1,
                                            linkUrl.indexOf("</a>"));

                                    // Each file name is appended to the base from
                                    // URLList.getServerImages().
                                    urlList.add(URLList.getServerImages()
                                            + url);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    // The adapter is set even when urlList is empty.
                    GalleryAdapter galleryAdapter = new GalleryAdapter(
                            getActivity(), urlList);
                    slideshowPager.setAdapter(galleryAdapter);
                    slideshowPager
                            .addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                                @Override
                                public void onPageSelected(int position) {
                                }

                                @Override
                                public void onPageScrolled(int arg0,
                                        float arg1, int arg2) {
                                }

                                @Override
                                public void onPageScrollStateChanged(
                                        int state) {
                                    int pagerPosition = slideshowPager
                                            .getCurrentItem();
                                    int total = slideshowPager.getAdapter()
                                            .getCount() - 1;
                                    // When scrolling settles on the last page (index 3 of 4), the
                                    // pager returns to page 0 without animation.
                                    if (pagerPosition == total
                                            && state == ViewPager.SCROLL_STATE_IDLE) {
                                        slideshowPager.setCurrentItem(0,
                                                false);
                                    }
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onCommError(int errorCode, String url) {
                super.onCommError(errorCode, url);
                loadingView.setVisibility(View.GONE);
            }
            
        });
        return layout;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Schedules the first tick 3000 ms after resuming; the runnable reposts the later ones.
        handler.postDelayed(runnable, 3000);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // Stops the pending tick while paused; onResume schedules it again.
            handler.removeCallbacks(runnable);
        }
    }
    
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Advances with wrap-around: 5 slides at item 4 gives (4 + 1) % 5 = 0. A zero
                // count throws ArithmeticException and a null adapter throws NullPointerException;
                // both are caught below.
                int currentSlidePos = (slideshowPager.getCurrentItem() + 1) %
                        slideshowPager.getAdapter().getCount();
                slideshowPager.setCurrentItem(currentSlidePos, true);
                // Reposting comes after the step, so any exception in the step ends the slideshow
                // until the next onResume.
                handler.postDelayed(runnable, 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
