// Stand-in for Realm's DynamicRealm: only the type a RealmMigration receives; the in-memory store never migrates.
package io.realm;

public final class DynamicRealm {

    private DynamicRealm() {
    }
}
