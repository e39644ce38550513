/*
 * Groups Order objects and answers booking-level questions from them: locators are merged per
 * direction across every order, and the expired and cancelled states hold only when every order
 * reports them. getBooking reads only the first order and returns null when there are none.
 * compareTo uses those states to put active records first, then expired ones, then cancelled ones,
 * ordering records of the same state by their bookings.
 */
package com.daltetra.trmedit.data.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups orders in a booking and their related data
 */
public class RecordedBooking implements Serializable, Comparable<RecordedBooking>
{
    private List<Order> orders = new ArrayList<>();

    public void addOrder(Order order)
    {
        this.orders.add(order);
    }

    public void addOrders(List<Order> orders)
    {
        this.orders.addAll(orders);
    }

    public List<Order> getOrders()
    {
        return orders;
    }

    public Booking getBooking()
    {
        return orders.size()>0?(orders.get(0)).getBooking():null;
    }

    public List<Locator> getLocators(Journey.Direction direction)
    {
        // The set drops a locator listed by several orders, based on Locator's equals and
        // hashCode, so the returned list has no defined order.
        Set<Locator> locators = new HashSet<>();
        for (Order order: this.orders)
        {
            if (order.getLocators(direction) != null)
                locators.addAll(order.getLocators(direction));
        }
        return new ArrayList<>(locators);
    }

    public void clearLocator(Journey.Direction direction, String code)
    {
        Locator locator = getLocator(direction, code);
        if (locator != null) locator.clearTickets();
    }

    public void removeLocator(Journey.Direction direction, String code)
    {
        Locator locator = getLocator(direction, code);
        if (locator == null) return;

        // Remove that locator from every order that includes it
        for (Order order: this.orders)
        {
            order.removeLocator(direction, locator);
        }
    }

    /**
     * @return true if there are outward locators and, when the booking has a return journey, return locators
     */
    public boolean hasLocators()
    {
        // For a booking with a return journey, two outward locators and no return locator give
        // false; with no outward locators getBooking is never reached.
        return getLocators(Journey.Direction.OUTWARD).size()>0 &&
                (!getBooking().hasJourney(Journey.Direction.RETURN) ||
                        getLocators(Journey.Direction.RETURN).size()>0 );
    }

    public boolean isActive()
    {
        return !this.isExpired() && !isCancelled();
    }

    public boolean isExpired()
    {
        // A fully cancelled record is never reported as expired, so the two states do not overlap;
        // an empty record is neither.
        if (isCancelled() || this.orders.size() == 0) return false;

        // Starts true and is ANDed with each order, so three orders with one unexpired give false.
        boolean expired = true;
        for (Order order: this.orders)
        {
            expired = expired && order.isExpired();
        }
        return expired;
    }

    public boolean isCancelled()
    {
        if (this.orders.size() == 0) return false;

        boolean cancelled = true;
        for (Order order: this.orders)
        {
            cancelled = cancelled && order.isCancelled();
        }
        return cancelled;
    }

    @Override
    public int compareTo(RecordedBooking record)
    {
        // A negative result puts this record first, so null arguments and records without a
        // booking sort after ones that have a booking.
        if (record == null) return Integer.MIN_VALUE;
        Booking otherBooking = record.getBooking(), ownBooking = getBooking();
        if (otherBooking == null) return ownBooking == null ? 0 : Integer.MIN_VALUE;
        if (ownBooking == null) return Integer.MAX_VALUE;

        // Cancelled is checked before expired because isExpired is false for cancelled records,
        // giving the order active, expired, cancelled.
        if (isCancelled() && record.isCancelled())
            return ownBooking.compareTo(otherBooking);
        else if (isCancelled() && !record.isCancelled())
            return Integer.MAX_VALUE;
        else if (!isCancelled() && record.isCancelled())
            return Integer.MIN_VALUE;
        else if (isExpired() && record.isExpired())
            return ownBooking.compareTo(otherBooking);
        else if (isExpired() && !record.isExpired())
            return Integer.MAX_VALUE;
        else if (!isExpired() && record.isExpired())
            return Integer.MIN_VALUE;
        // At this point, both bookings have the same state
        return ownBooking.compareTo(otherBooking);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) return false;
        // An Order counts as equal when its booking has the same journeys as the first order's
        // booking; anything else falls back to Object identity.
        if (obj instanceof Order)
        {
            Order order = (Order) obj;
            return orders.size()>0 && order.getBooking().equalJourneys(orders.get(0).getBooking());
        }
        return super.equals(obj);
    }

    public boolean containsLocator(String code)
    {
        return getLocator(Journey.Direction.OUTWARD, code)!=null ||
                getLocator(Journey.Direction.RETURN, code)!=null;
    }

    public Locator getLocator(Journey.Direction direction, String code)
    {
        List<Locator> locators = getLocators(direction);
        if (locators == null) return null;
        for (Locator locator: locators)
        {
            // Returns the first match in the set's order; a null code never matches.
            if (locator.getCode().equals(code)) return locator;
        }
        return null;
    }
}
