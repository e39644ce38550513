/*
 * Groups the tickets of one booking code and computes totals across them by walking each ticket's
 * distribution, occupation and passage. The ticket list itself is exposed only as an unmodifiable
 * view. Counts and passenger or vehicle lists are built fresh on each call by summing or
 * concatenating over all tickets. Distribution, insurance and ancillaries are read from the first
 * ticket alone. The cancelled and disabled flags are plain fields, except that cancelling also
 * marks every ticket held at that moment.
 */
package com.daltetra.trmedit.data.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Locator extends CodedItem {
    private static final long serialVersionUID = 6911593204296867487L;
    private boolean cancelled = false;
    private boolean disabled = false;
    /**
     * Insertion order matters, since the first ticket supplies distribution, insurance and
     * ancillaries for the whole locator.
     */
    private List<Ticket> tickets = new ArrayList<>();

    public Locator() {
        super();
    }

    public Locator(CodedItem item) {
        super(item);
    }

    public Locator(JSONObject json) {
        super();
    }

    public void addTicket(Ticket ticket) {
        tickets.add(ticket);
    }

    public void clearTickets() {
        tickets.clear();
    }

    public List<Ticket> getTickets() {
        // The view is backed by the live list, so later addTicket calls show through it, and any
        // attempt to modify the view throws UnsupportedOperationException.
        return Collections.unmodifiableList(tickets);
    }

    public List<Ticket> getResidentTickets() {
        // Adult matches come first, then child matches; babies are not searched, and a ticket with
        // both resident adults and resident children appears in both parts.
        List<Ticket> result = getResidentTickets(Passenger.Type.ADULT);
        result.addAll(getResidentTickets(Passenger.Type.CHILD));
        return result;
    }

    public List<Ticket> getResidentTickets(Passenger.Type type) {
        List<Ticket> tt = new ArrayList<>();
        for (Ticket ticket : getTickets()){
            // The count check skips tickets with no passenger of this type before walking the
            // passage's passenger list.
            if (ticket.getDistribution().getOccupation().getPassengerCount(type) > 0){
                for (Passenger passenger : ticket.getDistribution().getOccupation().getPassage().getPassengers(type)){
                    if (passenger.getIdentificationCard().isResident()){
                        // The ticket is added once per matching resident passenger, so a ticket
                        // with two resident adults appears twice in the result.
                        tt.add(ticket);
                    }
                }
            }
        }
        return tt;
    }

    /**
     * Linear search returning the first ticket whose code equals the argument, or null when none
     * matches.
     */
    public Ticket getTicket(String code) {
        for (Ticket ticket : tickets) {
            if (ticket.getCode().equals(code)) {
                return ticket;
            }
        }
        return null;
    }

    public int getPetCount() {
        int c = 0;
        for (Ticket ticket : tickets) {
            c += ticket.getDistribution().getOccupation().getPetCount();
        }
        return c;
    }

    public int getPetCount(PetInfo.Type type) {
        int c = 0;
        for (Ticket ticket : tickets) {
            c += ticket.getDistribution().getOccupation().getPetCount(type);
        }
        return c;
    }

    public int getPassengerCount(Passenger.Type type) {
        int count = 0;
        for (Ticket ticket : tickets) {
            count += ticket.getDistribution().getOccupation().getPassengerCount(type);
        }
        return count;
    }

    public int getPassengerCount() {
        int count = 0;
        for (Ticket ticket : tickets) {
            count += ticket.getDistribution().getOccupation().getPassengerCount();
        }
        return count;
    }

    /**
     * Sums adults and children only, because the occupation's seat count leaves babies out.
     */
    public int getPassengerSeatCount() {
        int count = 0;
        for (Ticket ticket : tickets) {
            count += ticket.getDistribution().getOccupation().getPassengerSeatCount();
        }
        return count;
    }

    public List<Passenger> getPassengers(Passenger.Type type) {
        List<Passenger> result = new ArrayList<>();
        for (Ticket ticket : tickets) {
            result.addAll(ticket.getDistribution().getOccupation().getPassage().getPassengers(type));
        }
        return result;
    }

    public List<Passenger> getPassengers() {
        List<Passenger> result = new ArrayList<>();
        for (Ticket ticket : tickets) {
            result.addAll(ticket.getDistribution().getOccupation().getPassage().getPassengers());
        }
        return result;
    }

    public int getVehicleCount() {
        int count = 0;
        for (Ticket ticket : tickets) {
            count += ticket.getDistribution().getOccupation().getVehicleCount();
        }
        return count;
    }

    public List<Vehicle> getVehicles() {
        List<Vehicle> result = new ArrayList<>();
        for (Ticket ticket : tickets) {
            result.addAll(ticket.getDistribution().getOccupation().getPassage().getVehicles());
        }
        return result;
    }

    public Distribution getDistribution() {
        // An empty locator yields null; otherwise the first ticket's distribution stands for the
        // whole locator.
        return tickets.size() == 0 ? null : tickets.get(0).getDistribution();
    }

    public boolean hasInsurance() {
        // With no tickets this is false rather than an error.
        return (tickets.size() == 0) ? false : tickets.get(0).hasInsurance();
    }

    public List<Ancillary> getAncillaries() {
        // With no tickets this returns null, not an empty list, so callers must check for null.
        return tickets.size() == 0 ? null : tickets.get(0).getAncillaries();
    }

    @Override
    public String toString() {
        // Renders as the inherited code alone.
        return getCode();
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        // When cancelling, every ticket held now is set to CANCELLED. Tickets added later are not touched.
        if (cancelled) {
            for (Ticket ticket : tickets){
                ticket.setStatus(Ticket.Status.CANCELLED);
            }
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
