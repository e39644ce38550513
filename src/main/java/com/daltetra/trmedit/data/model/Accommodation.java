/*
 * Models an accommodation whose code is built from type, category, profile and use. It holds a
 * group of tariffs with one selected, and caches the cheapest tariff. Tariffs enter through
 * addTariff, which keeps the cached cheapest up to date; clearTariffs and sortTariffs reset it.
 * getMinimumPriceAmount, resetSelectedTariff, compareTo and the flexibility methods read it. The
 * getTariffFlexibility methods fold tariffs into one restriction per flexibility level, priced as
 * the increase over the cheapest option, either alone or paired with another accommodation. As a
 * supplement its value is the cheapest price, while as a Valuable it is priced by the selected
 * tariff.
 */
package com.daltetra.trmedit.data.model;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.utils.CollectionUtils;
import com.daltetra.trmedit.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Accommodation extends CodedItem implements Valuable, Supplement {

    public static final int ERROR_NO_AVAILABLE_ACCOMMODATION = -1000;

    private static final long serialVersionUID = 5909356742623638377L;

    private String type;
    private String category;
    private String profile;
    private String use;

    /**
     * Cheapest tariff added so far, or null when there are none; cached so price lookups and
     * comparisons need no scan.
     */
    private Tariff minimumTariff;
    /**
     * Holds every tariff plus the current selection; the selection drives getPrice and
     * getInsuranceBasePrice.
     */
    private Group<Tariff> tariffs;
    private Occupation occupation;

    /**
     * Stays null until addAvantaje or setAdvantages is called, so getAdvantages can return null.
     */
    private ArrayList<Advantage> advantages;

    /**
     * Returns "" if any part is empty. The code is type, category, profile and use; for type "B"
     * the category is left out, e.g. ("X","1","2","3") gives "X231" but ("B","1","2","3") gives "B31".
     */
    public static String getCode(String type, String use, String category, String profile) {
        if (StringUtils.isEmpty(type) || StringUtils.isEmpty(category) || StringUtils.isEmpty(profile) || StringUtils.isEmpty(use))
            return "";
        return (!type.equals("B") ? (type + category) : type) + profile + use;
    }

    public Accommodation() {
        super();
        type = "";
        category = "";
        profile = "";
        use = "";

        // With no tariff yet, getMinimumPriceAmount yields positive infinity until the first
        // addTariff.
        minimumTariff = null;
        tariffs = new Group<>();
        occupation = new Occupation();
    }

    @Override
    public String getSupplementTitle() {
        return getDescription();
    }

    @Override
    public String getSupplementSubtitle() {
        return "";
    }

    @Override
    public int getSupplementIcon() {
        // isSeat picks between the two static drawables.
        return isSeat() ? R.drawable.img_asiento_static : R.drawable.img_camarote_static;
    }

    @Override
    public Valuable getSupplementValue() {
        // The supplement value is the cheapest tariff, not the selected one. hasPrice is true even
        // with no tariffs, when the price is positive infinity.
        return new Valuable() {
            @Override
            public float getPrice() {
                return Accommodation.this.getMinimumPriceAmount();
            }

            @Override
            public boolean hasPrice() {
                return true;
            }
        };
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getUse() {
        return use;
    }

    public void setUse(String use) {
        this.use = use;
    }

    public boolean isSeat() {
        // Only type "B" counts as a seat, the same type for which getCode drops the category.
        return !StringUtils.isEmpty(type) && type.equals("B");
    }

    public void clearTariffs() {
        if (tariffs != null) {
            tariffs.clear();
            // The cached cheapest is reset along with the list so it never refers to a removed
            // tariff.
            minimumTariff = null;
        }
    }

    public boolean hasTariffs() {
        return !CollectionUtils.isEmpty(tariffs);
    }

    public boolean isCompatible(Accommodation other) {
        // Compatible when the paired flexibility list has at least one entry, meaning some tariff
        // pair passed Tariff.isCompatible.
        return !CollectionUtils.isEmpty(getTariffFlexibility(other));
    }

    public boolean isOccupationCompatible(Accommodation other) {
        if (other == null)
            return false;
        return getOccupation().isCompatible(other.getOccupation());
    }

    public void addTariff(Tariff tariff) {
        // contains and indexOf use Tariff equality, so an equal tariff takes the replace branch
        // rather than being appended.
        if (!tariffs.contains(tariff)) {
            tariffs.add(tariff);

            // Cheapest is updated incrementally: with a minimum of 40, adding 35 makes it the new
            // minimum, while adding 50 leaves it.
            if (minimumTariff == null || tariff.getPrice() < minimumTariff.getPrice())
                minimumTariff = tariff;
        } else {
            int position = tariffs.indexOf(tariff);
            // An equal tariff is replaced when it has the same code or the stored one costs more.
            // For example, stored 50 and new 45 replaces, but stored 45 and new 50 with a
            // different code keeps the old one.
            if (tariffs.get(position).getCode().equals(tariff.getCode()) || tariffs.get(position).getPrice() > tariff.getPrice()) {
                tariffs.replace(position, tariff);
                // A same-code replacement can raise the price of the current minimum, so the
                // cheapest is recomputed by a full scan instead of an incremental check.
                minimumTariff = null;
                for (Tariff tariff0 : tariffs)
                    if (minimumTariff == null || tariff0.getPrice() < minimumTariff.getPrice())
                        minimumTariff = tariff0;
            }
        }
    }

    public void sortTariffs() {
        // Sorts the underlying list in place by Tariff's natural order, then treats the first
        // entry as cheapest and selects it.
        Collections.sort(tariffs.getItems());
        minimumTariff = tariffs.get(0);
        setSelectedTariff(0);
    }

    public Tariff getTariff(Tariff.Restriction restriction) {
        Tariff tariff0 = null;

        for (int i = 0; i < tariffs.size(); i++) {
            Tariff tariff = tariffs.get(i);
            if (tariff.hasRestrictionFilter(restriction)) {
                // Only a strictly lower price wins, so ties keep the earlier tariff; returns null
                // when no tariff matches the restriction.
                if (tariff0 == null || tariff.getPrice() < tariff0.getPrice())
                    tariff0 = tariff;
            }
        }

        return tariff0;
    }

    public Tariff getSelectedTariff() {
        return tariffs.getSelectedItem();
    }

    public void setSelectedTariff(int position) {
        tariffs.setSelectedPosition(position);
    }

    public void setSelectedTariff(Tariff.Restriction restriction) {
        for (int i = 0; i < tariffs.size(); i++) {
            Tariff tariff = tariffs.get(i);
            // Selects the first matching tariff in list order, not the cheapest; setting i to size
            // ends the loop. No match leaves the selection unchanged.
            if (tariff.hasRestrictionFilter(restriction)) {
                tariffs.setSelectedItem(tariff);
                i = tariffs.size();
            }
        }
    }

    public void resetSelectedTariff() {
        // Restores the selection to the cached cheapest, which is null when there are no tariffs.
        tariffs.setSelectedItem(minimumTariff);
    }

    public List<Tariff.Restriction> getTariffFlexibility() {
        // For example, tariffs at 30 and 45 with equal flexibility give a single entry, and the 30
        // tariff's restriction holds increase 0.
        List<Tariff.Restriction> tariffFilters = new ArrayList<>();

        Tariff.Restriction restriction;
        boolean accommodated;
        float minimumPrice = getMinimumPriceAmount();
        for (Tariff tariff0 : tariffs) {
            List<Tariff.Restriction> restrictions = tariff0.getRestrictionFilters();
            // Each tariff must have at least one restriction filter. The restriction object the
            // tariff returns is the one modified by setPriceIncrease.
            restriction = restrictions.get(0);
            restriction.setPriceIncrease(tariff0.getPrice() - minimumPrice);

            accommodated = false;
            for (int i = 0; !accommodated && i < tariffFilters.size(); i++) {
                Tariff.Restriction restriction1 = tariffFilters.get(i);
                if (restriction.hasEqualFlexibility(restriction1)) {
                    // A cheaper duplicate takes the stored one's index i, so entries keep their
                    // first-seen order.
                    if (restriction.getPrice() < restriction1.getPrice()) {
                        tariffFilters.remove(restriction1);
                        tariffFilters.add(i, restriction);
                    }

                    accommodated = true;
                }
            }

            if (!accommodated)
                tariffFilters.add(restriction);
        }

        return tariffFilters;
    }

    /**
     * Returns null rather than an empty list when myAccommodation is null.
     */
    public List<Tariff.Restriction> getTariffFlexibility(Accommodation myAccommodation) {
        List<Tariff.Restriction> restrictions = null;

        if (myAccommodation != null) {
            // Increases are measured against the sum of both minimums: minimums 30 and 20 with a
            // pair at 35 and 25 give an increase of 10.
            float minimumPrice = getMinimumPriceAmount() + myAccommodation.getMinimumPriceAmount();

            restrictions = new ArrayList<>();
            Tariff.Restriction restriction0, restriction1;
            boolean accommodated;
            for (Tariff myTariff : myAccommodation.tariffs) {
                for (Tariff itTariff : tariffs) {
                    if (itTariff.isCompatible(myTariff)) {
                        // The object returned by getCompatibleRestriction is the one modified by
                        // setPriceIncrease, as in the single-accommodation version.
                        restriction0 = itTariff.getCompatibleRestriction(myTariff);
                        restriction0.setPriceIncrease(itTariff.getPrice() + myTariff.getPrice() - minimumPrice);

                        accommodated = false;
                        for (int i = 0; !accommodated && i < restrictions.size(); i++) {
                            restriction1 = restrictions.get(i);
                            if (restriction0.hasEqualFlexibility(restriction1)) {
                                if (restriction0.getPrice() < restriction1.getPrice()) {
                                    restrictions.remove(restriction1);
                                    restrictions.add(i, restriction0);
                                }

                                accommodated = true;
                            }
                        }

                        if (!accommodated)
                            restrictions.add(restriction0);
                    }
                }
            }
        }

        return restrictions;
    }

    public void setCode(String type, String use, String category, String profile) {
        // Arguments pass through in getCode's order (type, use, category, profile); any empty part
        // sets an empty code.
        setCode(getCode(type, use, category, profile));
    }

    public Occupation getOccupation() {
        return occupation;
    }

    public void setOccupation(Occupation occupation) {
        this.occupation = occupation;
    }

    public List<Advantage> getAdvantages() {
        return advantages;
    }

    public void setAdvantages(List<Advantage> advantages) {
        // Copies the list so later changes to the caller's list do not reach this object; a null
        // argument throws NullPointerException.
        this.advantages = new ArrayList<>(advantages);
    }

    public void addAvantaje(Advantage adv) {
        if (advantages == null)
            advantages = new ArrayList<>();
        advantages.add(adv);
    }

    @Override
    public String toString() {
        return getCode() + " - " + getDescription();
    }

    @Override
    public float getPrice() {
        // NaN marks that no tariff is selected, which is what hasPrice checks for.
        return tariffs.getSelectedItem() == null ? Float.NaN : tariffs.getSelectedItem().getPrice();
    }

    @Override
    public boolean hasPrice() {
        return !Float.isNaN(getPrice());
    }

    public float getInsuranceBasePrice() {
        // With no selection the insurance base is positive infinity rather than NaN.
        return tariffs.getSelectedItem() == null ? Float.POSITIVE_INFINITY : tariffs.getSelectedItem().getInsuranceBasePrice();
    }

    public float getMinimumPriceAmount() {
        return minimumTariff != null ? minimumTariff.getPrice() : Float.POSITIVE_INFINITY;
    }

    /**
     * Orders by cheapest tariff price, so 30.2 comes before 30.9. Non-accommodations fall back to
     * ordering by description.
     */
    @Override
    public int compareTo(CodedItem another) {
        // MAX_VALUE and MIN_VALUE put accommodations without a cheapest tariff after those with
        // one; two such accommodations compare as equal.
        if (!hasTariffs() || minimumTariff == null)
            return (another instanceof Accommodation && (!((Accommodation) another).hasTariffs() || ((Accommodation) another).minimumTariff == null)) ? 0 : Integer.MAX_VALUE;
        else {
            if (another instanceof Accommodation) {
                Accommodation that = (Accommodation) another;
                if (!that.hasTariffs() || that.minimumTariff == null)
                    return Integer.MIN_VALUE;
                else
                    return Float.compare(minimumTariff.getPrice(), that.minimumTariff.getPrice());
            } else
                return super.compareTo(another);
        }
    }

}
