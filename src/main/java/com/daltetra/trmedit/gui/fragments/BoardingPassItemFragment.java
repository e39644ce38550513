/*
 * Fills one boarding-pass page from the JSON string held in a ManchaRealm, together with the
 * journey's date and route. onCreateView parses the JSON, reads the first journey and that
 * journey's first accommodation, and switches on "cardType". The switch picks the icon and type
 * letter and decides which blocks are shown: passenger name, accommodation, vehicle data and cabin
 * data. Ship name, comments and the base64 image come next, and the info button opens a web view
 * with the legal and HTML text. A JSONException from any required key skips every remaining step
 * and returns the view partly filled.
 */
package com.daltetra.trmedit.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.daltetra.trmedit.R;
import com.daltetra.trmedit.data.database.Realm.ManchaRealm;
import com.daltetra.trmedit.data.model.Journey;
import com.daltetra.trmedit.data.model.Ticket;
import com.daltetra.trmedit.utils.BitMapUtils;
import com.daltetra.trmedit.utils.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardingPassItemFragment extends Fragment {

    /**
     * The three fields are only set by the three-argument constructor and are never saved to a
     * Bundle.
     */
    private Ticket ticket;
    private Journey journey;
    private ManchaRealm manchaRealm;

    public BoardingPassItemFragment(){

    }
    /**
     * BoardingPassFragment's pager adapter uses this constructor to create each page.
     */
    public BoardingPassItemFragment(Journey journey, ManchaRealm manchaRealm , Ticket ticket){

        this.journey = journey;
        this.manchaRealm = manchaRealm;
        this.ticket = ticket;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_boarding_pass_item, container, false);

        // A page recreated through the empty constructor has no data to show.
        if (manchaRealm == null || journey == null) {
            return view;
        }

        ImageView image = view.findViewById(R.id.boarding_pass_type_image);
        TextView type = view.findViewById(R.id.boarding_pass_type_text);

        TextView date = view.findViewById(R.id.boarding_pass_date);

        TextView ship = view.findViewById(R.id.boarding_pass_ship);

        TextView locations = view.findViewById(R.id.boarding_pass_locations);
        TextView name = view.findViewById(R.id.boarding_pass_name);

        LinearLayout vehicleData = view.findViewById(R.id.boarding_pass_vehicle_data);
        TextView vehicleRegisterNumber = view.findViewById(R.id.boarding_pass_vehicle_register_number);
        TextView vehicleLarge = view.findViewById(R.id.boarding_pass_vehicle_large);

        TextView accommodation = view.findViewById(R.id.boarding_pass_accommodation);

        LinearLayout cabinData = view.findViewById(R.id.boarding_pass_cabin_data);
        TextView deck = view.findViewById(R.id.boarding_pass_deck);
        TextView cabin = view.findViewById(R.id.boarding_pass_cabin);
        TextView bed = view.findViewById(R.id.boarding_pass_bed);

        TextView comment = view.findViewById(R.id.boarding_pass_comment);

        ImageView stain = view.findViewById(R.id.boarding_pass_stain_image);

        ImageButton info = view.findViewById(R.id.boarding_pass_info);

        try {
            // getJsonData must return valid JSON, or the constructor throws and the catch below
            // takes over.
            JSONObject jsonObjectManchaRealm = new JSONObject(manchaRealm.getJsonData());
            // getJSONArray and getJSONObject throw when a key or index is missing. A ManchaRealm
            // without at least one journey and one accommodation therefore falls to the catch
            // block.
            JSONArray journeys = jsonObjectManchaRealm.getJSONArray("journeys");
            JSONObject journeysObject =journeys.getJSONObject(0);
            JSONObject accommodations = journeysObject.getJSONArray("accommodations").getJSONObject(0);

            // getString throws when "cardType" is missing. A value that matches none of the cases
            // leaves the image, type and visibility at their layout defaults.
            String cardType = jsonObjectManchaRealm.getString("cardType");
            Settings.logDebug(cardType);

            switch(cardType){
                case "ADULTO":
                    image.setImageResource(R.drawable.img_passengers_static);
                    type.setText("");

                    // The name block and everything that depends on it run only when the layout
                    // contains the name view.
                    if(name != null){

                        JSONObject passenger = accommodations.getJSONArray("passengers").getJSONObject(0);
                        // optString turns a missing part into an empty string. For example, "Ana",
                        // "Ruiz" and no lastName2 give "Ana Ruiz " with a trailing space.
                        String nameString = passenger.optString("firstName") + " " + passenger.optString("lastName1") + " " + passenger.optString("lastName2");
                        name.setVisibility(View.VISIBLE);
                        name.setText(nameString);

                        accommodation.setVisibility(View.VISIBLE);
                        String code = accommodations.optString("code");
                        String use = accommodations.optString("use");
                        String category = accommodations.optString("category");
                        // The upper-cased label is followed by code, use and category joined with
                        // no separators. For example, "B", "I" and "T" give "LABEL BIT".
                        String accommodationString = getString(R.string.booking_confirmation_breakdown_accommodation).toUpperCase() + " " + code + use + category;
                        accommodation.setVisibility(View.VISIBLE);
                        accommodation.setText(accommodationString);

                        vehicleData.setVisibility(View.GONE);

                        String deckString = jsonObjectManchaRealm.optString("deck");
                        String cabinString = jsonObjectManchaRealm.optString("cabin");
                        String bedString = jsonObjectManchaRealm.optString("bed");
                        // The cabin block is hidden only when deck, cabin and bed are all missing
                        // or empty. If any one of them has a value, all three are written.
                        if (deckString.isEmpty() && cabinString.isEmpty() && bedString.isEmpty()) {
                            cabinData.setVisibility(View.GONE);
                        } else {
                            cabinData.setVisibility(View.VISIBLE);

                            deck.setText(deckString);
                            cabin.setText(cabinString);
                            bed.setText(bedString);
                        }
                    }

                    break;
                case "MENOR":
                    image.setImageResource(R.drawable.img_passengers_static);
                    // "MENOR" fills the same fields as "ADULTO" and differs only in the letter
                    // shown in the type view.
                    type.setText("I");

                    if(name != null){

                        JSONObject passenger = accommodations.getJSONArray("passengers").getJSONObject(0);
                        String nameString = passenger.optString("firstName") + " " + passenger.optString("lastName1") + " " + passenger.optString("lastName2");
                        name.setVisibility(View.VISIBLE);
                        name.setText(nameString);

                        String code = accommodations.optString("code");
                        String use = accommodations.optString("use");
                        String category = accommodations.optString("category");
                        String accommodationString = getString(R.string.booking_confirmation_breakdown_accommodation).toUpperCase() + " " + code + use + category;
                        accommodation.setVisibility(View.VISIBLE);
                        accommodation.setText(accommodationString);

                        vehicleData.setVisibility(View.GONE);

                        String deckString = jsonObjectManchaRealm.optString("deck");
                        String cabinString = jsonObjectManchaRealm.optString("cabin");
                        String bedString = jsonObjectManchaRealm.optString("bed");
                        if (deckString.isEmpty() && cabinString.isEmpty() && bedString.isEmpty()) {
                            cabinData.setVisibility(View.GONE);
                        } else {
                            cabinData.setVisibility(View.VISIBLE);

                            deck.setText(deckString);
                            cabin.setText(cabinString);
                            bed.setText(bedString);
                        }
                    }
                    break;
                case "BEBE":
                    image.setImageResource(R.drawable.img_passengers_static);
                    type.setText("");
                    if(name != null){

                        JSONObject passenger = accommodations.getJSONArray("passengers").getJSONObject(0);
                        String nameString = passenger.optString("firstName") + " " + passenger.optString("lastName1") + " " + passenger.optString("lastName2");
                        name.setVisibility(View.VISIBLE);
                        name.setText(nameString);

                        // "BEBE" shows only the name and hides the accommodation, vehicle and
                        // cabin blocks.
                        accommodation.setVisibility(View.GONE);
                        vehicleData.setVisibility(View.GONE);
                        cabinData.setVisibility(View.GONE);

                    }
                    break;
                case "ANIMAL":
                    image.setImageResource(R.drawable.img_pet_info_static);
                    type.setText("A");
                    name.setVisibility(View.GONE);

                    // For "ANIMAL" the accommodation text is the bare code, use and category, with
                    // no label prefix.
                    String accommodationAnimalString = accommodations.optString("code") + accommodations.optString("use") + accommodations.optString("category");
                    accommodation.setVisibility(View.VISIBLE);
                    accommodation.setText(accommodationAnimalString);

                    vehicleData.setVisibility(View.GONE);
                    cabinData.setVisibility(View.GONE);
                    break;
                case "VEHICULO":
                    image.setImageResource(R.drawable.img_vehicles_tarjeta_static);
                    // The name and vehicle blocks start hidden and are shown again below only when
                    // the vehicle has data for them.
                    name.setVisibility(View.GONE);
                    vehicleData.setVisibility(View.GONE);

                    // isNull is true both for a missing "vehicles" key and for an explicit JSON
                    // null, so either case skips the vehicle details.
                    if (!accommodations.isNull("vehicles")) {
                        if (accommodations.getJSONArray("vehicles").length() > 0) {
                            JSONObject vehicle = accommodations.getJSONArray("vehicles").getJSONObject(0);
                            if (vehicle != null) {
                                // The type defaults to "V" when the vehicle has no "type".
                                String vtypeString = vehicle.optString("type", "V");
                                String registerNumber = vehicle.optString("registerNumber");
                                String large = vehicle.optString("large");
                                String trade = vehicle.optString("trade");
                                String model = vehicle.optString("model");

                                String typeString;
                                // Any type containing "M" shows as "M", and the length line is
                                // hidden.
                                if (vtypeString.contains("M")) {
                                    typeString = "M";
                                    vehicleLarge.setVisibility(View.GONE);
                                } else {
                                    vehicleLarge.setVisibility(View.VISIBLE);
                                    // Unparseable lengths count as over 4 metres
                                    double largeDouble = 4.1;
                                    try {
                                        largeDouble = Double.parseDouble(large);
                                    } catch (NumberFormatException ex) {
                                    }
                                    // With type "V", a length of "3.8" gives "V-4", while "4.5"
                                    // gives "V". An empty or non-numeric length fails to parse,
                                    // keeps 4.1 and also gives "V".
                                    typeString = (largeDouble < 4) ? (vtypeString + "-4") : vtypeString;
                                }
                                type.setText(typeString);

                                // Trade and model reuse the name view, which the vehicle case hid
                                // earlier.
                                if (!trade.isEmpty() || !model.isEmpty()) {
                                    name.setVisibility(View.VISIBLE);
                                    String tradeModelString = trade + " " + model;
                                    name.setText(tradeModelString);
                                }

                                // The vehicle block appears if either the register number or the
                                // length is present. The length line always gets the label, even
                                // when the length is empty.
                                if (!registerNumber.isEmpty() || !large.isEmpty()) {
                                    vehicleData.setVisibility(View.VISIBLE);
                                    vehicleRegisterNumber.setText(registerNumber);
                                    String largeString = getString(R.string.vehicle_longitude) + " " + large;
                                    vehicleLarge.setText(largeString);
                                }
                            }
                        }
                    }

                    // Whatever the vehicle data, this case always hides the accommodation and
                    // cabin blocks.
                    accommodation.setVisibility(View.GONE);
                    cabinData.setVisibility(View.GONE);
                    break;
            }

            if(date != null){
                // The date comes from the Journey passed in, not from the JSON.
                String dateString = this.journey.getSchedule().getDepartureStringDate();
                date.setText(dateString);
            }

            String shipName = jsonObjectManchaRealm.optString("shipName");
            // optString returns "" for a missing key, so a missing or empty ship name hides the
            // ship line.
            if (!shipName.isEmpty()) {
                ship.setVisibility(View.VISIBLE);
                ship.setText(jsonObjectManchaRealm.optString("shipName", ""));
            } else {
                ship.setVisibility(View.GONE);
            }

            if(locations != null){

                locations.setText(this.journey.getRoute().getDescription());
            }

            String comments = jsonObjectManchaRealm.optString("comments");
            // Comments follow the same rule: missing or empty hides the line.
            if (!comments.isEmpty()) {
                comment.setVisibility(View.VISIBLE);
                comment.setText(jsonObjectManchaRealm.optString("comments", ""));
            } else {
                comment.setVisibility(View.GONE);
            }
            if(stain != null){
                // BitMapUtils decodes the base64 string from the ManchaRealm into the bitmap shown
                // in the image view.
                stain.setImageBitmap(BitMapUtils.base64ToBitMap(manchaRealm.getManchaBase64()));
            }
            // The legal text comes first, then a line break, then the HTML text. Either part may
            // be empty.
            String html = jsonObjectManchaRealm.optString("legalText")+ "</br>" + jsonObjectManchaRealm.optString("htmltext");

            info.setOnClickListener(v -> {
                // The regex matches a literal backslash followed by n, not a real newline, and
                // turns each such two-character sequence into a line break tag.
                WebViewFragment.newInstanceHTML(html.replaceAll("\\\\n","</br>")).
                        show(getActivity().getSupportFragmentManager(), "__WEB_VIEW_ACTIVITY");
            });

        } catch (JSONException e) {
            // The exception is only logged. Views not reached before the failing key keep their
            // layout defaults, and the view is still returned.
            e.printStackTrace();
        }



        return view;
    }
}
