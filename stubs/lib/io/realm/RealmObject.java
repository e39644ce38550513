// Stand-in for Realm's RealmObject: the base class of the objects the in-memory store holds.
package io.realm;

public abstract class RealmObject {
}
