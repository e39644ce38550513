// Stand-in for Realm's RealmMigration: the callback a configuration carries for a stored schema version mismatch.
package io.realm;

public interface RealmMigration {

    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
