/*
 * Walks from the home drawer to the fleet list and switches between the superferry and ferry
 * sections with radio buttons. It then opens the first ferry's details and checks its expandable
 * sections and gallery. Each check first waits on an adapter or a drawable, because lists and
 * images fill in asynchronously.
 */
package com.daltetra.trmedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.daltetra.trmedit.gui.activities.HomeBreakdownActivity;
import com.daltetra.trmedit.gui.activities.ShipDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The fleet by sections, and a ship's figures, on-board services and gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FleetTest {

    @Test
    public void seeFleetAndShipDetails() {
        AppHost host = new AppHost();
        HomeBreakdownActivity home = host.startLoggedIn(AppHost.MAIL, AppHost.PASSWORD);
        AppHost.openMenu(home);
        AppHost.tap(home, R.id.home_drawer_fleetTextView);
        // The list belongs to the fragment tagged FleetSelectionFragment. The wait below needs
        // both an adapter and at least one laid-out row before the rows are read.
        ListView ships = home.getSupportFragmentManager().findFragmentByTag("FleetSelectionFragment").getView()
                .findViewById(android.R.id.list);
        AppHost.idleUntil("the fleet", () -> ships.getAdapter() != null && ships.getChildCount() > 0);
        AppHost.frames(home);
        // Only the end of the shown text is checked, where the section's ship names come last.
        assertTrue(AppHost.show(home).endsWith("| Estrella del Sur | Alborán Express | Roque del Teide"));
        AppHost.tap(home, R.id.fleet_selector_superferryRadioButton);
        AppHost.frames(home);
        assertEquals(home.getString(R.string.fleet_superferry_promo),
                ((TextView) home.findViewById(R.id.fleet_selector_promoTextView)).getText().toString());
        AppHost.tap(home, R.id.fleet_selector_ferryRadioButton);
        AppHost.frames(home);
        assertTrue(AppHost.show(home).endsWith("| Mar de Levante | Isla Blanca"));

        // Tapping row 0 of the ferry section opens that ship's details screen.
        ships.performItemClick(ships.getChildAt(0), 0, 0);
        ShipDetailsActivity ship = host.next(ShipDetailsActivity.class);
        ExpandableListView details = ship.findViewById(android.R.id.list);
        AppHost.idleUntil("the ship", () -> details.getExpandableListAdapter() != null);
        // Clicking group 0 expands the technical figures, and the second click on it further down
        // collapses them again.
        details.performItemClick(details.getChildAt(0), 0, 0);
        ViewPager gallery = ship.findViewById(R.id.ship_details_galleryPager);
        AppHost.idleUntil("the gallery", () -> ((ImageView) gallery.getChildAt(0)).getDrawable() != null);
        AppHost.frames(ship);
        String texts = AppHost.show(ship);
        assertTrue(texts, texts.contains("| Mar de Levante | Datos técnicos | Eslora | 172 m | Manga | 26 m | Puntal | 6,5 m"
                + " | Capacidad lineal | 2.250 m | Velocidad | 23 nudos | Potencia | 33.000 CV | Pasajeros | 1.000 pasajeros"
                + " | Vehículos | 600 vehículos | Servicios a bordo |"));
        details.performItemClick(details.getChildAt(0), 0, 0);
        AppHost.frames(ship);
        texts = AppHost.show(ship);
        assertTrue(texts, texts.endsWith("| Datos técnicos | Servicios a bordo | Restaurante | Cafetería | Camarotes | Zona para mascotas | Wifi"));
        // After the collapse, rows 0 and 1 are the two group headers, so every row from 2 on is a
        // service row that must carry an icon.
        for (int row = 2; row < details.getChildCount(); row++) {
            assertNotNull(((ImageView) details.getChildAt(row).findViewById(R.id.ship_detail_item_icon)).getDrawable());
        }
        assertEquals("two images, the first again at the end", 3, gallery.getAdapter().getCount());
        ImageView first = (ImageView) gallery.getChildAt(0);
        // Pixel (5, 5) of the first gallery page must equal this exact ARGB value.
        assertEquals(0xFF24507A, ((BitmapDrawable) first.getDrawable()).getBitmap().getPixel(5, 5));
    }
}
