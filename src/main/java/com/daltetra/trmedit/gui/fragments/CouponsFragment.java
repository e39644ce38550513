/*
 * Shows the available coupons as pages of a ViewPager inside a ViewSwitcher, whose other child is
 * shown when there are none. onResume fetches the coupons each time and passes them to
 * setCouponList through couponsListener. When none are stored, it first fetches coupon images,
 * stores them and fetches again. The use button hands the coupon of the current page to the
 * CallbacksListener, and removeCoupon drops one and falls back to the empty child when none
 * remain.
 */
package com.daltetra.trmedit.gui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.model.Coupon;
import com.daltetra.trmedit.gui.adapters.CouponImagesAdapter;
import com.daltetra.trmedit.utils.CollectionUtils;

import java.util.List;

public class CouponsFragment extends Fragment {

    public static final String TAG = CouponsFragment.class.getSimpleName();

    private ViewSwitcher viewSwitcher;
    private ViewPager couponsViewPager;

    private List<Coupon> couponList;

    private CallbacksListener listener;

    public interface CallbacksListener {
        void onCouponRequested(Coupon coupon);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_coupons, container, false);

        viewSwitcher = findViewById(rootView, R.id.coupons_switcher);
        couponsViewPager = findViewById(rootView, R.id.coupons_viewPager);

        View couponsUseButton = findViewById(rootView, R.id.coupons_useButton);
        couponsUseButton.setOnClickListener(v -> {
            // Nothing happens until a listener is set and a list has been shown. The page index is
            // used directly as the list index, which matches because the adapter is built from the
            // same list.
            if (listener != null && couponList != null && listener != null)
                listener.onCouponRequested(couponList.get(couponsViewPager.getCurrentItem()));
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetched on every resume. With none stored, the coupons the server offers are
        // downloaded and stored first, then read again.
        final Context context = getActivity();
        UtilsSupplier.fetchAvailableCoupons(context, new BaseCommListener() {
            @Override
            public void onCommSuccess(Object object) {
                // An empty result starts the image download and store, whose completion fetches
                // again into couponsListener. The empty list is still passed on below, where
                // setCouponList ignores it.
                if (CollectionUtils.isEmpty((List<Coupon>) object))
                    UtilsSupplier.fetchCouponImages(new BaseCommListener() {
                        @Override
                        public void onCommSuccess(Object images) {
                            UtilsSupplier.storeCouponList((List<String>) images, context, new BaseCommListener() {
                                @Override
                                public void onCommSuccess(Object stored) {
                                    UtilsSupplier.fetchAvailableCoupons(context, couponsListener);
                                }
                            });
                        }
                    });
                couponsListener.onCommSuccess(object);
            }
        });
    }

    private final BaseCommListener couponsListener = new BaseCommListener() {
        @Override
        public void onCommSuccess(Object object) {
            CouponsFragment.this.setCouponList((List<Coupon>) object);
        }
    };

    /**
     * Unchecked cast: the type of the receiving variable picks T, and a mismatch only fails with a
     * ClassCastException at the assignment.
     */
    private <T> T findViewById(View parentView, int id) {
        return (T) parentView.findViewById(id);
    }

    public CallbacksListener getListener() {
        return listener;
    }

    public void setListener(CallbacksListener listener) {
        this.listener = listener;
    }

    public void setCouponList(List<Coupon> couponList) {

        // An empty list leaves the views and the stored list unchanged. Child 0 is the no-coupons
        // view, so the switcher moves on only from there.
        if (!CollectionUtils.isEmpty(couponList)) {
            if (viewSwitcher.getDisplayedChild() == 0)
                viewSwitcher.showNext();
            this.couponList = couponList;
            couponsViewPager.setAdapter(new CouponImagesAdapter(this.getActivity(), couponList));
        }
    }

    public void removeCoupon(Coupon coupon) {

        // Needs a list set by setCouponList first. When the last coupon goes, the switcher returns
        // to the no-coupons child; otherwise the pager gets a fresh adapter over the shortened
        // list.
        couponList.remove(coupon);

        if (CollectionUtils.isEmpty(couponList))
            viewSwitcher.showPrevious();
        else
            couponsViewPager.setAdapter(new CouponImagesAdapter(this.getActivity(), couponList));
    }
}
