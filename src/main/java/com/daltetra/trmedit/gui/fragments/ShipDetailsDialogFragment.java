/*
 * Shows one ship's details in an untitled dialog. The Ship passed to newInstance is read back from
 * the arguments, and its name fills the header. UtilsSupplier.fetchFleetShip then delivers a
 * string map that fills an expandable details list and an image gallery, while the listener shows
 * and hides the loading view. A Handler runnable is posted in onResume and removed in onPause.
 * While it runs, it advances the gallery every 3000 ms and reposts itself as long as the pager has
 * an adapter.
 */
package com.daltetra.trmedit.gui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.network.URLList;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Ship;
import com.daltetra.trmedit.gui.adapters.GalleryAdapter;
import com.daltetra.trmedit.gui.adapters.ShipDetailsDialogAdapter;
import com.daltetra.trmedit.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShipDetailsDialogFragment extends DialogFragment {
    public static final String TAG = "ShipDetailsDialogFragment";
    /**
     * Bundle key under which newInstance stores the Ship as a Serializable and onCreateView reads
     * it back.
     */
    public static final String ARGS_SELECTED_SHIP = "__selected_ship";

    private ExpandableListView detailsList;
    private ViewPager slideshowPager;
    /**
     * Schedules the slideshow runnable; onResume, onPause and the runnable itself all post to or
     * cancel on this same instance.
     */
    private Handler handler = new Handler();
    private TextView titleView;
    private View loadingView;

    /**
     * A null ship is accepted; the header is then hidden and an empty name is shown.
     */
    public static ShipDetailsDialogFragment newInstance(Ship selectedShip) {
        ShipDetailsDialogFragment fr = new ShipDetailsDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_SELECTED_SHIP, selectedShip);
        fr.setArguments(args);
        return fr;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog's content view is set, which is why it happens here
        // rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_dialog_ship_details, container, false);
        // Missing arguments leave selectedShip null, which is still passed on to fetchFleetShip
        // below.
        Ship selectedShip = getArguments() != null ? (Ship) getArguments().get(ARGS_SELECTED_SHIP) : null;

        this.slideshowPager = (ViewPager) layout.findViewById(R.id.ship_details_galleryPager);
        this.detailsList = (ExpandableListView) layout.findViewById(android.R.id.list);
        this.titleView = (TextView) layout.findViewById(R.id.ship_details_headerTextView);
        this.titleView.setVisibility(selectedShip == null ? View.GONE : View.VISIBLE);
        this.titleView.setText(selectedShip != null ? selectedShip.getName() : "");

        this.loadingView = layout.findViewById(R.id.ship_details_loadingView);

        UtilsSupplier.fetchFleetShip(selectedShip, new BaseCommListener() {

            @Override
            public void onCommStart() {
                super.onCommStart();

                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCommSuccess(Object object) {

                loadingView.setVisibility(View.GONE);

                // Unchecked cast: the success payload is assumed to be a map of string keys to
                // string values, and it may be null.
                Map<String, String> map = (Map<String, String>) object;
                // Initializing the ExpandableListView
                detailsList.setAdapter(new ShipDetailsDialogAdapter(getActivity(), map));

                // Group 0 is opened at once, and the collapse listener re-expands it, so the first
                // group can never stay collapsed.
                detailsList.expandGroup(0);
                detailsList.setOnGroupCollapseListener(groupPosition -> {
                    if (groupPosition == 0) {
                        detailsList.expandGroup(0);
                    }
                });

                List<String> urlList = new ArrayList<>();
                String imageGalery = "";

                if (map != null) {
                    // The gallery arrives as a JSON array text under the ImageGallery key of the
                    // same map.
                    imageGalery = map.get("ImageGallery");
                }
                if (!StringUtils.isEmpty(imageGalery)) {
                    try {
                        // Malformed JSON is caught below and skips the whole gallery, leaving
                        // urlList empty.
                        JSONArray galleryArray = new JSONArray(imageGalery);
                        for (int i = 0; i < galleryArray.length(); i++) {
                            JSONObject item = galleryArray.optJSONObject(i);
                            String linkUrl = item.optString("linkUrl");
                            try {
                                // Keeps the text between the first '>' and the last '<', e.g. "<a
                                // href=x>pic.jpg</a>" gives "pic.jpg". With no '<', lastIndexOf
                                // returns -1, the substring throws, and only that entry is
                                // skipped.
                                String url = linkUrl.substring(linkUrl.indexOf(">") + 1,
                                        linkUrl.lastIndexOf("<"));
                                urlList.add(URLList.getServerImages() + url);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // With no URLs the pager gets no adapter, so the next runnable tick does nothing
                // and does not repost.
                if (!urlList.isEmpty()) {
                    GalleryAdapter galleryAdapter = new GalleryAdapter(getActivity(), urlList);
                    slideshowPager.setAdapter(galleryAdapter);
                    slideshowPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int position) {
                        }

                        @Override
                        public void onPageScrolled(int arg0, float arg1, int arg2) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            int pagerPosition = slideshowPager.getCurrentItem();
                            int total = slideshowPager.getAdapter().getCount() - 1;
                            // Once scrolling comes to rest on the last page (index 2 of 3 pages),
                            // the pager jumps back to page 0 without animation.
                            if (pagerPosition == total && state == ViewPager.SCROLL_STATE_IDLE) {
                                slideshowPager.setCurrentItem(0, false);
                            }
                        }
                    });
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
        // Starts the first slideshow tick; later ticks are reposted by the runnable itself.
        handler.postDelayed(runnable, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null) {
            // Cancels the pending tick so the gallery does not advance while paused; onResume
            // schedules it again.
            handler.removeCallbacks(runnable);
        }
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (slideshowPager.getAdapter() != null) {
                // Wraps around: with 4 slides and current item 3, (3 + 1) % 4 = 0 returns to the
                // first slide.
                int currentSlidePos = (slideshowPager.getCurrentItem() + 1) % slideshowPager.getAdapter().getCount();
                slideshowPager.setCurrentItem(currentSlidePos, true);
                // Reposting happens only inside the adapter check, so the loop ends as soon as the
                // pager has no adapter.
                handler.postDelayed(runnable, 3000);
            }
        }
    };
}
