package com.daltetra.trmedit.data.model;

/**
 * A vehicle model offered while typing the model name, with its measures as the server sends
 * them. Shown by its name.
 */
public class VehicleModel {

    private String name;
    private String length;
    private String height;
    private String weight;

    public VehicleModel(String name, String length, String height, String weight) {
        this.name = name;
        this.length = length;
        this.height = height;
        this.weight = weight;
    }

    public String getName() {
        return name;
    }

    public String getLength() {
        return length;
    }

    public String getHeight() {
        return height;
    }

    public String getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        return name;
    }
}
