// Stand-in for Realm's RealmQuery: equality conditions on model fields (read by reflection), all of which must hold.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value, false);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value, true);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, value, true);
    }

    public RealmResults<E> findAll() {
        realm.checkThread();
        List<E> matches = new ArrayList<>();
        for (E row : realm.rows(clazz)) {
            if (matches(row)) {
                matches.add(row);
            }
        }
        return new RealmResults<>(realm, clazz, matches);
    }

    private RealmQuery<E> condition(String fieldName, Object value, boolean integral) {
        // The name must match a field declared on the model class itself, so a dotted link path
        // such as "owner.name" throws here. Realm follows the link and queries the linked object's
        // field.
        Field field = Realm.field(clazz, fieldName);
        Class<?> type = field.getType();
        boolean fits = integral
                ? type == int.class || type == long.class || type == short.class || type == byte.class
                  || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class
                : type == String.class;
        if (!fits) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is of type " + type.getSimpleName());
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    private boolean matches(E row) {
        for (int i = 0; i < fields.size(); i++) {
            Object actual = Realm.read(fields.get(i), row);
            Object wanted = values.get(i);
            if (actual instanceof Number && wanted instanceof Number) {
                if (((Number) actual).longValue() != ((Number) wanted).longValue()) {
                    return false;
                }
            } else if (!Objects.equals(actual, wanted)) {
                return false;
            }
        }
        return true;
    }
}
