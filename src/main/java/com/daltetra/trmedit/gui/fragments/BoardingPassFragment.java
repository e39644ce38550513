/*
 * Shows a swipeable pager of boarding passes, one page per entry of the ManchaRealm list. setData
 * must be called before the view is created. It stores the journey, the ManchaRealm list and the
 * tickets that Utils builds from the locators. onCreateView passes these fields into
 * ScreenSlidePagerAdapter, which builds a BoardingPassItemFragment for each page. The data lives
 * only in plain fields, not in the arguments bundle.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.database.Realm.ManchaRealm;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Ticket;
import com.daltetra.trmedit.utils.Utils;

import java.util.List;

public class BoardingPassFragment extends Fragment {


    Journey journey;
    List<Ticket> tickets;
    ViewPager pager;
    /**
     * Despite its name this is a list. Pager position i shows entry i.
     */
    List<ManchaRealm> ticketManchaHashMap;
    public static final String TAG = "BoardingPassFragment";

    public BoardingPassFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boarding_pass, container, false);
        pager = view.findViewById(R.id.boarding_pass_pager);

        // The child fragment manager is used because the page fragments are nested inside this
        // fragment.
        ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(
                getChildFragmentManager(), journey,ticketManchaHashMap,tickets);
        pager.setAdapter(pagerAdapter);
        pager.invalidate();
        return view;
    }

    /**
     * Converts the locators into tickets first, then replaces all three fields. An adapter that
     * already exists keeps the values it was built with.
     */
    public void setData(Journey journey, List<Locator> locators, List<ManchaRealm> ticketManchaHashMap) {
        List<Ticket> tickets = Utils.getTicketListFromLocatorList(locators);
        this.journey = journey;
        this.ticketManchaHashMap = ticketManchaHashMap;
        this.tickets = tickets;
    }

    /**
     * FragmentStatePagerAdapter destroys page fragments that leave the screen and keeps only their
     * saved state. A page restored that way comes back through the empty constructor and shows no
     * data.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        final Journey journey;
        final List<ManchaRealm> ticketManchaHashMap;
        final List<Ticket> tickets;
        public ScreenSlidePagerAdapter(FragmentManager fm,Journey journey,List<ManchaRealm> ticketManchaHashMap,List<Ticket> tickets) {
            super(fm);
            this.journey = journey;
            this.ticketManchaHashMap = ticketManchaHashMap;
            this.tickets = tickets;
        }

        @Override
        public Fragment getItem(int position) {

            Ticket ticket =  tickets.get(0);
            // The position runs from 0 to getCount() - 1, so it maps directly to a list index.
            ManchaRealm value = ticketManchaHashMap.get(position);

            return new BoardingPassItemFragment(journey,value,ticket);

        }

        @Override
        public int getCount() {
            // The page count follows the ManchaRealm list, not the ticket list.
            return ticketManchaHashMap.size();
        }
    }
}
