package com.daltetra.trmedit.data.model;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * A discount coupon kept on the device. Status 0 is available and 1 redeemed; the image is the
 * file named after the coupon.
 */
public class Coupon {

    private int id;
    private String name;
    private int status = 0;
    private Date lastUpdate = new Date();
    private Bitmap image;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Marks the coupon redeemed now.
     */
    public void redeem() {
        status = 1;
        lastUpdate = new Date();
    }
}
