package com.daltetra.trmedit.gui.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.gui.fragments.PriceBreakdownFragment;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Actividad base que añade un cajón navegable con el desglose de precios de la reserva
 * y un resumen del precio en la action bar.
 */
public abstract class PaymentBreakdownActivity extends TrasmediterraneaActivity {

    /**
     * Subclasses supply updateBooking. The price shown in the action bar and the drawer is always
     * read from booking after that refresh.
     */
    private DrawerLayout drawer;
    private Animation slideOutAnim, slideInAnim;
    private LinearLayout priceSummary;
    private TextView priceSummaryAmount;
    private ImageView priceSummaryArrows;
    private PriceBreakdownFragment priceFragment;

    private boolean drawerEnabled = true;

    /**
     * Arranque de la actividad, carga el layout básico y prepara la actionBar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Cargamos el Layout que contiene el Drawer con el desglose de precios
        setContentView(R.layout.activity_price_drawer);

        // Not added to the back stack, so back never removes the breakdown drawer.
        priceFragment = new PriceBreakdownFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.price_drawer_drawer_container, priceFragment, "PriceBreakdownFragment")
                .commit();

        //Cargamos las animaciones que usará el panel con su configuración
        slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.price_slide_out);
        slideInAnim = AnimationUtils.loadAnimation(this, R.anim.price_slide_in);

        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs while the summary is slid out, so the new price is written off screen and
                // then slides back in.
                updateBooking();
                updateDrawer();
                priceSummary
                        .startAnimation(slideInAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        setActionBarView(ActionBarPosition.LEFT, R.layout.action_bar_back, (view) -> finish());

        setActionBarView(ActionBarPosition.RIGHT, R.layout.action_bar_price_summary, (view) -> {
            if (drawer.isDrawerOpen(Gravity.RIGHT))
                drawer.closeDrawer(Gravity.RIGHT);
            else
                drawer.openDrawer(Gravity.RIGHT);
        });

        //Configuramos las vistas de la Action Bar
        setupActionBarViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateDrawer();
    }

    /**
     * Debemos buscar las interfaces en la ActionBar y crear las instancias que vamos a utilizar,
     * fijando sus escuchadores.
     */
    protected void setupActionBarViews() {

        drawer = findViewById(R.id.price_drawer_drawer);
        // An alpha of 128 out of 255 darkens the content behind the open drawer by about half.
        drawer.setScrimColor(Color.argb(128, 0, 0, 0));


        priceSummary = (LinearLayout) getActionBarView(ActionBarPosition.RIGHT);
        priceSummaryAmount = priceSummary.findViewById(R.id.action_bar_price_amount_textView);
        priceSummaryArrows = priceSummary.findViewById(R.id.action_bar_price_arrows_imageView);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // While settling, isDrawerOpen still reports the state before the move. An open
                // drawer is therefore closing and the arrows turn counter-clockwise, and a closed
                // one turns them clockwise.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    Animation anim;
                    if (drawer.isDrawerOpen(Gravity.RIGHT))
                        anim = AnimationUtils.loadAnimation(PaymentBreakdownActivity.this, R.anim.rotate_ccw90);
                    else
                        anim = AnimationUtils.loadAnimation(PaymentBreakdownActivity.this, R.anim.rotate_cw90);
                    priceSummaryArrows.startAnimation(anim);
                }
            }
        });

        //Mostramos el pequeño panel con el resumen del precio
        priceSummary.startAnimation(slideInAnim);
    }

    /**
     * Lanzará una animación de transición para el cambio de datos en la action bar
     */
    public void updateBreakdown() {
        // The data refresh does not happen here. It happens when slideOutAnim ends.
        priceSummary
                .startAnimation(slideOutAnim);
    }

    /**
     * Actualiza el botón moneda de la actionBar con el precio actual de la reserva
     */
    protected void updateActionBarPrice() {
        // Fixed Spanish locale, so the amount uses a comma decimal separator and the euro sign
        // whatever the device language is.
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("es", "ES"));
        // Without a price the text is emptied but stays visible.
        priceSummaryAmount.setText(booking.hasPrice() ? format.format(booking.getPrice()) : "");
        priceSummaryAmount.setVisibility(View.VISIBLE);
    }

    private void updateDrawer() {
        updateActionBarPrice();
        priceFragment.updateContents(booking);
    }

    /**
     * Función que habilita o no el control sobre el drawer.
     *
     * @param toEnable true para habilitar, false para deshabilitar
     */
    public void enableRightView(boolean toEnable) {
        // Returns silently if the summary view is not in the layout. Disabling both hides the
        // button and locks the drawer closed, so it cannot be swiped open either.
        View actionBottomPresserLayout = findViewById(R.id.action_bar_price_summary);
        if (actionBottomPresserLayout == null) {
            return;
        }
        if (toEnable) {
            actionBottomPresserLayout.setVisibility(View.VISIBLE);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            actionBottomPresserLayout.setVisibility(View.GONE);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Actualiza la reserva antes de refrescar el desglose de precios
     */
    protected abstract void updateBooking();
}
