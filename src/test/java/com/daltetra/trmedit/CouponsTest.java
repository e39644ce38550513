/*
 * Checks coupon display and redemption in two ways. The first is the coupons screen, where each
 * offered coupon is a ViewPager page told apart by the hue of its image. The second is direct
 * UtilsSupplier calls, turned into blocking calls by the call helper. CouponsLoader's stored lists
 * are emptied before each test and read afterwards to see what was kept, redeemed or purged.
 */
package com.daltetra.trmedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.trmedit.comm.BaseCommListener;
import com.daltetra.trmedit.comm.suppliers.UtilsSupplier;
import com.daltetra.trmedit.data.database.CouponsLoader;
import com.daltetra.trmedit.data.model.Coupon;
import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The coupons the stand-in offers, shown with their images, and redeeming one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CouponsTest {

    /** The app's database outlives each test's application in a run: start as a fresh install. */
    @Before
    public void noStoredCoupons() {
        // Both the available and the redeemed lists are emptied, since either could still hold
        // rows from an earlier test.
        CouponsLoader.removeCouponList(CouponsLoader.getAvailableCoupons());
        CouponsLoader.removeCouponList(CouponsLoader.getRedeemedCoupons());
    }

    /**
     * Cancelling the confirmation changes nothing. Accepting redeems the shown coupon, drops its
     * page and finally clears it from the redeemed list too.
     */
    @Test
    public void seeAndRedeemCoupon() {
        HomeBreakdownActivity home = new AppHost().startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        AppHost.openMenu(home);
        AppHost.tap(home, R.id.home_drawer_couponsTextView);
        AppHost.frames(home);
        // The pager lives in the fragment tagged CouponsFragment. Its adapter is set only once the
        // coupons arrive, so the wait below keys on it.
        ViewPager pager = home.getSupportFragmentManager().findFragmentByTag("CouponsFragment").getView()
                .findViewById(R.id.coupons_viewPager);
        AppHost.idleUntil("the coupons", () -> pager.getAdapter() != null);
        AppHost.show(home);
        assertEquals("the expired coupon is not offered", 2, pager.getAdapter().getCount());
        // colorToHSV gives the hue in degrees: green sits near 120 and red near 0, each within a
        // tolerance of 10.
        assertEquals("green", hue(pager, 0), 120, 10);
        assertEquals("red", hue(pager, 1), 0, 10);

        FragmentManager fragments = home.getSupportFragmentManager();
        AppHost.tap(home, R.id.coupons_useButton);
        ((DialogFragment) fragments.findFragmentByTag("ConfirmOperationDialogFragment")).getView()
                .findViewById(R.id.dialog_cancel_button).performClick();
        AppHost.idle();
        // After the cancel, both coupons are still stored as available.
        assertEquals(2, CouponsLoader.getAvailableCoupons().size());

        AppHost.tap(home, R.id.coupons_useButton);
        DialogFragment confirm = (DialogFragment) fragments.findFragmentByTag("ConfirmOperationDialogFragment");
        AppHost.show(home);
        confirm.getView().findViewById(R.id.dialog_accept_button).performClick();
        AppHost.idleUntil("the redeemed message", () -> fragments.findFragmentByTag("ErrorDialogFragment") != null);
        assertTrue(AppHost.show(home).contains("Cupón canjeado."));
        assertEquals(1, pager.getAdapter().getCount());
        // Page 0 is now red, so the green coupon on page 0 was the one redeemed.
        assertEquals("red", hue(pager, 0), 0, 10);
        // The redeemed list empties only after the redemption has been reported, so the test waits
        // for that before counting what is left.
        AppHost.idleUntil("the redemption reported and purged", () -> CouponsLoader.getRedeemedCoupons().isEmpty());
        assertEquals(1, CouponsLoader.getAvailableCoupons().size());
    }

    private static float hue(ViewPager pager, int page) {
        // Pages are read as pager children by index, and the colour is sampled at pixel (5, 5) of
        // each page's bitmap.
        ImageView view = (ImageView) pager.getChildAt(page);
        float[] hsv = new float[3];
        Color.colorToHSV(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5), hsv);
        return hsv[0];
    }

    /**
     * A redeemed coupon keeps its image while another coupon of that name is still available; the
     * redeemed ones leave the device once the server takes them, and stay when it refuses them.
     */
    @Test
    public void redemptionKeepsSharedImageAndPurgesReported() throws Exception {
        AppHost.server();
        // Two coupons share the name Coupon3 and so share the image file Coupon3.jpg. Each coupon
        // is stored with its own call, and a one-byte file is written under its name plus .jpg
        // with mode 0.
        for (String name : new String[] {"Coupon3", "Coupon3", "Coupon9"}) {
            Coupon coupon = new Coupon();
            coupon.setName(name);
            CouponsLoader.storeCouponList(Arrays.asList(coupon));
            try (FileOutputStream out = AppHost.app().openFileOutput(name + ".jpg", 0)) {
                out.write(1);
            }
        }
        // Storing completes asynchronously, so the test waits until all three coupons are listed.
        AppHost.idleUntil("the stored coupons", () -> CouponsLoader.getAvailableCoupons().size() == 3);
        List<Coupon> stored = CouponsLoader.getAvailableCoupons();
        File image = new File(AppHost.app().getFilesDir(), "Coupon3.jpg");

        // The test takes entries 0 and 1 to be the two Coupon3 rows and entry 2 to be the Coupon9
        // row.
        assertEquals(true, call(listener -> UtilsSupplier.redeemCoupon(stored.get(0), AppHost.app(), listener)));
        assertTrue("still needed by the other Coupon3", image.exists());
        List<Coupon> redeemed = CouponsLoader.getRedeemedCoupons();
        assertEquals(1, redeemed.size());
        assertEquals(1, redeemed.get(0).getStatus());
        // Times are compared in whole seconds: 12345 ms and 12999 ms both give 12, so only loss
        // below one second is tolerated.
        assertEquals(stored.get(0).getLastUpdate().getTime() / 1000, redeemed.get(0).getLastUpdate().getTime() / 1000);
        assertEquals(true, call(listener -> UtilsSupplier.redeemCoupon(stored.get(1), AppHost.app(), listener)));
        // Once the second Coupon3 is redeemed, no available coupon uses the image any more, so the
        // file is gone.
        assertFalse(image.exists());

        // Reporting the redeemed list returns a non-null success result, and the reported rows are
        // purged.
        assertNotNull(call(listener -> UtilsSupplier.removeCouponList(CouponsLoader.getRedeemedCoupons(), AppHost.app(), listener)));
        assertTrue(CouponsLoader.getRedeemedCoupons().isEmpty());

        call(listener -> UtilsSupplier.redeemCoupon(stored.get(2), AppHost.app(), listener));
        // The Coupon9 report fails with error code 1, which comes back boxed as an Integer, and
        // the redeemed row stays stored.
        assertEquals("refused: unknown to the server", 1,
                call(listener -> UtilsSupplier.removeCouponList(CouponsLoader.getRedeemedCoupons(), AppHost.app(), listener)));
        assertEquals(1, CouponsLoader.getRedeemedCoupons().size());
    }

    /** Runs one call and returns what it reported: the result, or the error code. */
    private static Object call(java.util.function.Consumer<BaseCommListener> start) {
        // The listener adds the success object, or the error code boxed as an Integer, to a list.
        // The helper waits until something arrives and returns only the first report, so the
        // assertions compare boxed values such as Boolean true or Integer 1.
        List<Object> reported = new ArrayList<>();
        start.accept(new BaseCommListener() {
            @Override
            public void onCommSuccess(Object object) {
                reported.add(object);
            }

            @Override
            public void onCommError(int code, String message) {
                reported.add(code);
            }
        });
        AppHost.idleUntil("the answer", () -> !reported.isEmpty());
        return reported.get(0);
    }
}
