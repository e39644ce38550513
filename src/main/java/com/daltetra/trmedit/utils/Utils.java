/*
 * Static helpers for flattening locators into their tickets and mapping a numeric marketing choice
 * to its S, A or N code.
 */
package com.daltetra.trmedit.utils;

import com.daltetra.trmedit.data.model.Locator;
import com.daltetra.trmedit.data.model.Ticket;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static String MARKETING_MODE_N = "N";
    public static String MARKETING_MODE_S = "S";
    public static String MARKETING_MODE_A = "A";

    public static final List<Ticket> getTicketListFromLocatorList(
            List<Locator> llocator) {

        List<Ticket> lticket = new ArrayList<>();
        // Tickets are appended in locator order, and a ticket appearing under two locators is kept
        // twice.
        for (Locator locator : llocator)
            lticket.addAll(locator.getTickets());
        return lticket;
    }

    public static String getMarketingValue(int view){
        String value = "";
        // 1 maps to S, 2 to A and 3 to N; any other value gives an empty string.
        switch (view){
            case  1:
                value = Utils.MARKETING_MODE_S;
                break;
            case 2:
                value = Utils.MARKETING_MODE_A;
                break;
            case 3:
                value = Utils.MARKETING_MODE_N;
                break;
            default:
                value = "";
        }
        return value;
    }

}
