// Stand-in for Realm's Realm: a process-wide in-memory object store with write transactions and real queries.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Queries return the stored objects themselves, so calling a setter on one changes the store at
 * once, with no check for an open write transaction. Realm instead throws when a managed object is
 * changed outside a write transaction.
 */
public final class Realm {

    private static final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private static final ReentrantLock writeLock = new ReentrantLock();
    private static final ThreadLocal<Realm> instances = new ThreadLocal<>();
    private static final ExecutorService asyncWriter = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "realm-async-writer");
        t.setDaemon(true);
        return t;
    });
    private static volatile RealmConfiguration defaultConfiguration;
    /** The app data folder the store belongs to: a new one (a fresh install) starts empty. */
    private static String filesDir;

    private final Thread thread = Thread.currentThread();
    private Map<Class<?>, List<RealmObject>> beforeTransaction;
    private int openCount;

    private Realm() {
    }

    public static void init(Context context) {
        String dir = context.getFilesDir().getAbsolutePath();
        if (!dir.equals(filesDir)) {
            filesDir = dir;
            synchronized (tables) {
                tables.clear();
            }
        }
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /** One instance per thread; every instance sees the same store. */
    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        Realm realm = instances.get();
        if (realm == null) {
            realm = new Realm();
            instances.set(realm);
        }
        realm.openCount++;
        return realm;
    }

    /** Each getDefaultInstance is matched by a close; the last one on a thread rolls back an open transaction. */
    public void close() {
        checkThread();
        if (--openCount > 0) {
            return;
        }
        if (isInTransaction()) {
            cancelTransaction();
        }
        instances.remove();
    }

    public boolean isInTransaction() {
        return beforeTransaction != null;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkThread();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkThread();
        if (beforeTransaction != null) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        writeLock.lock();
        synchronized (tables) {
            // The snapshot copies only which objects each table holds, not their field values, so
            // cancelTransaction restores rows that were added or removed but keeps field changes
            // made on queried objects. Realm rolls back every change made in the transaction.
            beforeTransaction = copyOf(tables);
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        beforeTransaction = null;
        writeLock.unlock();
    }

    public void cancelTransaction() {
        checkInTransaction();
        synchronized (tables) {
            tables.clear();
            tables.putAll(beforeTransaction);
        }
        beforeTransaction = null;
        writeLock.unlock();
    }

    /** Commits when the transaction returns; rolls back and rethrows when it throws. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    /** Runs on a background writer thread; the callbacks are posted to the calling thread's looper. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        checkThread();
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Async transactions need a Looper thread");
        }
        Handler handler = new Handler(looper);
        // Nothing is returned that could cancel the queued write, whereas Realm's
        // executeTransactionAsync returns a RealmAsyncTask.
        asyncWriter.execute(() -> {
            try {
                getDefaultInstance().executeTransaction(transaction);
            } catch (Throwable e) {
                if (onError != null) {
                    handler.post(() -> onError.onError(e));
                }
                return;
            }
            if (onSuccess != null) {
                handler.post(onSuccess::onSuccess);
            }
        });
    }

    /** Stores a copy; a class with a @PrimaryKey field replaces the row whose key is equal. */
    public void insertOrUpdate(RealmObject object) {
        checkInTransaction();
        RealmObject copy = copy(object);
        Field key = primaryKey(object.getClass());
        synchronized (tables) {
            List<RealmObject> table = tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            if (key != null) {
                Object value = read(key, copy);
                for (int i = 0; i < table.size(); i++) {
                    if (Objects.equals(read(key, table.get(i)), value)) {
                        table.set(i, copy);
                        return;
                    }
                }
            }
            table.add(copy);
        }
    }

    <E extends RealmObject> List<E> rows(Class<E> clazz) {
        List<E> rows = new ArrayList<>();
        synchronized (tables) {
            List<RealmObject> table = tables.get(clazz);
            if (table != null) {
                for (RealmObject row : table) {
                    rows.add(clazz.cast(row));
                }
            }
        }
        return rows;
    }

    void delete(Class<?> clazz, List<? extends RealmObject> rows) {
        checkInTransaction();
        synchronized (tables) {
            List<RealmObject> table = tables.get(clazz);
            if (table != null) {
                table.removeIf(row -> rows.stream().anyMatch(r -> r == row));
            }
        }
    }

    void checkThread() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Realm access from incorrect thread");
        }
    }

    private void checkInTransaction() {
        checkThread();
        if (beforeTransaction == null) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction");
        }
    }

    private static Map<Class<?>, List<RealmObject>> copyOf(Map<Class<?>, List<RealmObject>> source) {
        Map<Class<?>, List<RealmObject>> copy = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> e : source.entrySet()) {
            copy.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        return copy;
    }

    private static RealmObject copy(RealmObject object) {
        try {
            RealmObject copy = object.getClass().getDeclaredConstructor().newInstance();
            for (Field field : fields(object.getClass())) {
                field.set(copy, field.get(object));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot store " + object.getClass().getName(), e);
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + clazz.getSimpleName() + "'");
    }

    static Object read(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
