/*
 * Holds a fare as a price for each passenger type plus a list of restriction filters, and supports
 * merging fares and checking whether two fares are compatible. Each type key maps to an
 * AccountablePrice whose base price, fee and rate are rounded to the nearest hundredth on
 * construction and summed by its getPrice. A Tariff has a total only when the passengers, babies
 * and vehicles keys are all present. addTariff and combineTariffs merge fares by summing matching
 * types part by part and adding restrictions not yet contained. The copy constructor copies every
 * price and restriction object. isCompatible and getCompatibleRestriction work on what
 * CollectionUtils.getCommonItems returns for the two tariffs' filter lists.
 */
package com.daltetra.trmedit.data.model;

import com.daltetra.trmedit.utils.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tariff extends CodedItem implements Valuable, Serializable
{
    /**
     * Keys of the prices map; the tariff's hasPrice and getPrice need all three present.
     */
    public static final String BABIES = "babies";
    public static final String PASSENGERS = "passengers";
    public static final String VEHICLES = "vehicles";

    /*********************************************************************
     * Inner classes
     ********************************************************************/
    public static class AccountablePrice implements Valuable, Serializable
    {
        /**
         * A price kept as separate base, fee and rate parts so that increase() can add another
         * price part by part.
         */
        private static final long serialVersionUID = 4565948080002880190L;

        /*********************************************************************
         * Public attributes
         ********************************************************************/
        public float basePrice;
        public float fee;
        public float rate;

        @Override
        public float getPrice()
        {
            // Example: base 20.0, fee 1.5 and rate 0.25 sum to 21.75. The sum is rounded again
            // because parts added by increase() are not rounded, and float addition can leave
            // stray digits.
            float price = basePrice + fee + rate;
            price = Math.round(price * 100.0f) / 100.0f; // Round to two decimals
            return price;
        }

        @Override
        public boolean hasPrice()
        {
            // Always priced, unlike a Tariff that lacks one of the standard types.
            return true;
        }

        /*********************************************************************
         * Class's constructor
         ********************************************************************/
        public AccountablePrice(float basePrice, float fee, float rate)
        {

            // NaN parts become 0 and the others are rounded to the nearest hundredth, e.g. 10.456
            // becomes 10.46.
            this.basePrice = Float.isNaN(basePrice) ? 0 : Math.round(basePrice * 100.0f) / 100.0f;
            this.fee = Float.isNaN(fee) ? 0 : Math.round(fee * 100.0f) / 100.0f;
            this.rate = Float.isNaN(rate) ? 0 : Math.round(rate * 100.0f) / 100.0f;

        }

        /*********************************************************************
         * Public Interface
         ********************************************************************/

        public void increase(AccountablePrice price)
        {
            // A null price is ignored; otherwise each part is added without rounding, which
            // getPrice does later.
            if (price == null)
            {
                return;
            }

            this.basePrice += price.basePrice;
            this.fee += price.fee;
            this.rate += price.rate;
        }
    }

    /**
     * A named restriction filter that is also a priced supplement; its price is priceIncrease,
     * returned as is without rounding.
     */
    public static class Restriction extends CodedItem implements Valuable, Supplement
    {

        private static final long serialVersionUID = 4146122355383485228L;

        /*********************************************************************
         * Private attributes
         ********************************************************************/
        private String name;
        private float priceIncrease;

        /*********************************************************************
         * Public Interface
         ********************************************************************/

        // Class's constructor

        public Restriction()
        {
            super();
        }

        /**
         * Copies the CodedItem part through the super copy constructor, then the name and price
         * increase; tariffs use it whenever they copy restrictions.
         */
        public Restriction(Restriction restriction)
        {
            super(restriction);
            this.setName(restriction.getName());
            this.setPriceIncrease(restriction.getPriceIncrease());
        }

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public float getPriceIncrease()
        {
            return priceIncrease;
        }

        public void setPriceIncrease(float priceIncrease)
        {
            this.priceIncrease = priceIncrease;
        }

        /*********************************************************************
         * Interface Supplement
         ********************************************************************/
        @Override
        public int getSupplementIcon()
        {
            return 0;
        }

        @Override
        public String getSupplementTitle()
        {
            return getName();
        }

        @Override
        public String getSupplementSubtitle()
        {
            return getDescription();
        }

        /*********************************************************************
         * Interface Valuable
         ********************************************************************/
        @Override
        public Valuable getSupplementValue()
        {
            // The restriction is its own value, so the supplement's price is priceIncrease.
            return this;
        }

        @Override
        public float getPrice()
        {
            return priceIncrease;
        }

        @Override
        public boolean hasPrice()
        {
            return true;
        }

        public boolean hasEqualFlexibility(Restriction restriction)
        {
            // Equal flexibility means equal names. Any exception, such as a null argument or a
            // null name on this restriction, gives false instead of propagating.
            try
            {
                return this.getName().equals(restriction.getName());
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }

    /*********************************************************************
     * Serial Version
     ********************************************************************/
    private static final long serialVersionUID = -4670985744132176222L;

    /*********************************************************************
     * Private attributes
     ********************************************************************/
    private Map<String, AccountablePrice> prices = new HashMap<>();
    /**
     * Never null after construction: both constructors assign a fresh ArrayList, and the rest of
     * the class calls methods on it without checks.
     */
    private List<Restriction> restrictions;

    /*********************************************************************
     * Public Interface
     ********************************************************************/

    // Methods

    public void addPrice(String type, float basePrice, float fee, float rate)
    {
        // Replaces any price already stored for the type; the AccountablePrice constructor
        // replaces NaN parts with 0 and rounds the others.
        prices.put(type, new AccountablePrice(basePrice, fee, rate));
    }

    public Valuable getPrice(String type)
    {
        // A missing type yields a new zero price that is not stored, so the map and hasPrice() are
        // unaffected. An existing type returns the stored object itself.
        return prices.get(type) != null ? prices.get(type) : new AccountablePrice(0, 0, 0);
    }

    public float getInsuranceBasePrice()
    {
        // Sums only the passenger and vehicle totals and leaves babies out; both keys must be in
        // the map.
        return prices.get(PASSENGERS).getPrice() + prices.get(VEHICLES).getPrice();
    }

    @Override
    public float getPrice()
    {
        // If not all prices are defined, there is no total
        if (!hasPrice())
        {
            return Float.NaN;
        }

        // Each type's total is already rounded; e.g. 50.10 + 0 + 80.25 gives 130.35 once the sum
        // is rounded again to remove float noise.
        float price = prices.get(PASSENGERS).getPrice() + prices.get(BABIES).getPrice() + prices.get(VEHICLES).getPrice();

        // Round to two decimals
        price = Math.round(price * 100.0f) / 100.0f;
        return price;
    }

    @Override
    public boolean hasPrice()
    {
        // Babies must be present too, even at a price of zero, for the tariff to have a total.
        return prices.containsKey(PASSENGERS) && prices.containsKey(BABIES) && prices.containsKey(VEHICLES);
    }

    /**
     * @return the restriction
     */
    public List<Restriction> getRestrictionFilters()
    {
        // Returns the live list, so changes made by the caller alter this tariff's filters.
        return restrictions;
    }

    /**
     * @param list
     *            the restriction to set
     */
    public void setRestrictionFilters(List<Restriction> list)
    {
        // When CollectionUtils.isEmpty reports the list empty, the current filters stay as they
        // are. Otherwise the contents replace them inside the same list object, so references
        // obtained earlier from getRestrictionFilters see the change.
        if (!CollectionUtils.isEmpty(list))
        {
            this.restrictions.clear();
            this.restrictions.addAll(list);
        }
    }

    public boolean hasRestrictionFilter(Restriction restriction)
    {
        // Null is never reported as contained; other values are found through the list's contains,
        // which uses Restriction equality.
        return restriction != null && restrictions.contains(restriction);
    }

    public void addTariff(Tariff tariff)
    {
        // Merging null changes nothing.
        if (tariff == null)
        {
            return;
        }

        // Check restrictions availability
        if (tariff.restrictions != null)
        {
            // Restrictions new to this tariff are appended by reference, not copied, so they stay
            // shared with the other tariff; ones already contained are skipped.
            for (Restriction restr : tariff.restrictions)
            {
                if (!restrictions.contains(restr))
                {
                    restrictions.add(restr);
                }
            }
        }

        // Copy prices
        for (String key : tariff.prices.keySet())
        {
            AccountablePrice price = tariff.prices.get(key);
            // A type new to this tariff gets its own copy of the other tariff's AccountablePrice,
            // so a later increase() here leaves the other tariff untouched. Existing types are
            // summed part by part.
            if (!prices.containsKey(key))
            {
                prices.put(key, new AccountablePrice(price.basePrice, price.fee, price.rate));
            }
            else
            {
                prices.get(key).increase(price);
            }
        }
    }

    /*********************************************************************
     * Interface implementation (CodedItem)
     ********************************************************************/
    @Override
    public int compareTo(CodedItem item)
    {
        if (item instanceof Tariff)
        {
            Tariff tariff = (Tariff) item;
            // Totals are compared directly, so any difference orders the tariffs; a missing
            // total (NaN) sorts after all others.
            return Float.compare(this.getPrice(), tariff.getPrice());
        }
        // Items that are not tariffs fall back to CodedItem ordering.
        return super.compareTo(item);
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null)
        {
            return false;
        }

        if (o instanceof Tariff)
        {
            // Two tariffs are equal when their restriction lists are equal element by element in
            // order; prices play no part.
            return restrictions.equals(((Tariff) o).restrictions);
        }

        return super.equals(o);
    }

    public static Tariff combineTariffs(Tariff tariff1, Tariff tariff2)
    {

        // With a null first tariff the result is a copy of the second, which is an empty tariff if
        // the second is null too.
        if (tariff1 == null)
        {
            return new Tariff(tariff2);
        }

        // Working on a copy leaves tariff1 untouched; addTariff then sums tariff2 into the copy,
        // and does nothing if tariff2 is null.
        Tariff tariff = new Tariff(tariff1);
        tariff.addTariff(tariff2);

        return tariff;
    }

    public Tariff()
    {
        super();
        // Prices start as an empty map from the field initializer, so hasPrice() stays false until
        // all three standard types are added.
        restrictions = new ArrayList<>();
    }

    public Tariff(Tariff tariff)
    {
        super();

        this.restrictions = new ArrayList<>();

        // A null source returns with no prices and an empty restriction list.
        if (tariff == null)
        {
            return;
        }

        // Only prices and restrictions are taken from the source. Each AccountablePrice and
        // Restriction is copied, so a later increase() or setter call on one tariff does not reach
        // the other.
        if (tariff.prices != null)
        {

            for (String passengerLabel : tariff.prices.keySet())
            {
                AccountablePrice price = tariff.prices.get(passengerLabel);
                this.prices.put(passengerLabel, new AccountablePrice(price.basePrice, price.fee, price.rate));
            }

            this.restrictions = new ArrayList<>();
            if (tariff.restrictions != null)
            {
                for (Restriction restriction : tariff.restrictions)
                {
                    this.restrictions.add(new Restriction(restriction));
                }
            }
        }
    }

    protected List<Restriction> getCompatibility(Tariff tariff)
    {
        return CollectionUtils.getCommonItems(tariff.getRestrictionFilters(), getRestrictionFilters());
    }

    public Restriction getCompatibleRestriction(Tariff tariff)
    {
        List<Restriction> restrictions = getCompatibility(tariff);
        // Returns a copy of the first common item, so the caller can change it without touching
        // either tariff's list; null when there is none.
        return !CollectionUtils.isEmpty(restrictions) ? new Restriction(restrictions.get(0)) : null;
    }

    public boolean isCompatible(Tariff tariff)
    {
        // Compatible exactly when getCompatibility yields a non-empty list.
        return !CollectionUtils.isEmpty(getCompatibility(tariff));
    }
}
