package com.daltetra.trmedit.data.model;

import com.daltetra.trmedit.R;

import java.io.Serializable;

/**
 * Data model for Pet transportation supplements
 */
public class PetInfo implements Valuable, Serializable, Supplement
{
    private static final long serialVersionUID = 3402608252443326813L;
    private int amount;
    private int limit;
    private boolean available = true;
    private Type type;
    private Tariff.AccountablePrice price;

    /**
     * Shared by all PetInfo instances and replaced whenever getPetInfo is called with a booking
     * that is not equal to the stored one.
     */
    private static Restrictions restrictions = null;
    public static final int CAGE_LIMIT = 4;

    /**
     * Where do we have to transport the pet
     */
    public enum Type
    {
        CAGE, PET_CARRIER
    }

    /**
     * Auxiliary class to contain booking Restrictions
     */
    private static class Restrictions
    {
        private Booking booking;

        public boolean isValid(Booking booking)
        {
            return this.booking == null ? booking == null : this.booking.equals(booking);
        }

        public Restrictions() {}

        public void setBooking(Booking booking)
        {
            this.booking = booking;
        }

        public boolean isAvailable(Type type)
        {
            try
            {
                // A missing outward journey or ship ends in the NullPointerException handler, so
                // the pet type reports as unavailable. A null return journey means a one-way trip.
                if (booking == null) return false;
                Journey outJourney = booking.getJourney(Journey.Direction.OUTWARD);
                Journey retJourney = booking.getJourney(Journey.Direction.RETURN);

                switch (type)
                {
                    case CAGE:
                        return outJourney.hasCagesAvailable() &&
                                ( retJourney==null || retJourney.hasCagesAvailable() );
                    case PET_CARRIER:
                        return outJourney.getShip().getFerryType().equals(Ship.Type.FAST_FERRY) &&
                                (retJourney==null ||
                                        retJourney.getShip().getFerryType().equals(Ship.Type.FAST_FERRY));
                    default:
                        return false;
                }
            }
            catch (NullPointerException ignored) {}
            return false;
        }

        /**
         * Maximum number of pets of the given type allowed for the booking
         */
        public int getPetLimit(Type type) {
            if (booking == null) return 0;
            Journey outJourney = booking.getJourney(Journey.Direction.OUTWARD);
            Journey retJourney = booking.getJourney(Journey.Direction.RETURN);

            switch (type)
            {
                case CAGE:
                    int amount = CAGE_LIMIT;
                    // The initial CAGE_LIMIT is always overwritten here; the cap is applied on
                    // return. Example: outward limit 6 and return limit 3 give 3; outward limit 6
                    // alone gives 4.
                    if (outJourney == null) return 0;
                    if (retJourney == null) amount = outJourney.getCagesLimit();
                    else amount = Math.min(outJourney.getCagesLimit(), retJourney.getCagesLimit());
                    return Math.min(amount, CAGE_LIMIT);
                case PET_CARRIER:
                    // Carriers are limited by the booking's passenger seat count.
                    return booking.getPassengerSeatCount();
                default:
                    return 0;
            }
        }
    }

    /**
     * Use this method to create a new PetInfo
     * @param booking The booking currently being edited
     * @param type The type of transportation we want
     * @return A petInfo instance with the restrictions filled
     */
    public static PetInfo getPetInfo(Booking booking, Type type)
    {
        // Only the booking reference is kept between calls; limits and availability are read from
        // the booking again on every call.
        if (restrictions == null || !restrictions.isValid(booking))
        {
            // Create and update restrictions
            restrictions = new Restrictions();
            restrictions.setBooking(booking);
        }
        // Now use the restrictions
        PetInfo info = new PetInfo();
        info.amount = 0;
        info.type = type;
        info.limit = restrictions.getPetLimit(type);
        // A type with a zero limit is never offered, even when the journeys allow it.
        info.available = restrictions.isAvailable(type) && info.limit > 0;
        return info;
    }

    public int getAmount()
    {
        return amount;
    }

    public void setAmount(int amount)
    {
        this.amount = amount;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public void disable()
    {
        this.available = false;
    }

    public int getLimit()
    {
        return limit;
    }

    public Type getType()
    {
        return type;
    }

    /**
     * Get the unitary price for this accountable object
     *
     * @return unitary price of the accountable, or 0 if there is no price
     */
    public float getUnitaryPriceAmount()
    {
        return price != null? price.getPrice():0;
    }

    public void setPriceAmount(Tariff.AccountablePrice price)
    {
        this.price = price;
    }


    /**
     * @return The accountable price, rounded to two decimals.
     */
    @Override
    public float getPrice()
    {
        // Example: amount 3 at unit price 9.999 gives 29.997, which is stored as 30.0.
        return hasPrice()?(Math.round(amount * price.getPrice()*100.f)/100.f):0;
    }

    /**
     * @return Boolean indicating availability of price.
     */
    @Override
    public boolean hasPrice()
    {
        return price != null;
    }


    @Override
    public String getSupplementTitle()
    {
        // The enum constant's name, "CAGE" or "PET_CARRIER".
        return type.toString();
    }

    @Override
    public int getSupplementIcon()
    {
        return type.equals(Type.CAGE)? R.drawable.img_pet_cage_static: R.drawable.img_pet_carrier_static;
    }

    @Override
    public Valuable getSupplementValue()
    {
        // Null until setPriceAmount is called.
        return price;
    }

    @Override
    public String getSupplementSubtitle()
    {
        return "";
    }
}
