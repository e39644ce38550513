/*
 * Realm row for one port, keyed by id, that records in hasPDF147 whether the port has a PDF417
 * reader. storePorts rewrites the whole table from JSON, and hasPDF417Reader looks a row up by id.
 */
package com.daltetra.trmedit.data.database.Realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * RealmObject que guarda los puertos que tienen o no lector PDF417.
 *
 */
public class PortRealm extends RealmObject{
    @PrimaryKey
    public String id;
    public String name;
    public boolean hasPDF147;

    public PortRealm() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHasPDF147() {
        return hasPDF147;
    }

    public void setHasPDF147(boolean hasPDF147) {
        this.hasPDF147 = hasPDF147;
    }
}
