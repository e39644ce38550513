// Stand-in for Realm's RealmResults: the rows a query matched, as a read-only list that can delete them from the store.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public final class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(Realm realm, Class<E> clazz, List<E> rows) {
        this.realm = realm;
        this.clazz = clazz;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Needs a write transaction; false when there was nothing to delete. */
    public boolean deleteAllFromRealm() {
        realm.delete(clazz, rows);
        boolean deleted = !rows.isEmpty();
        rows.clear();
        return deleted;
    }
}
