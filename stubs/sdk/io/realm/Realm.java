// Stand-in for the Realm database (io.realm), whose native library cannot load on a JVM: a small
// working replacement that keeps objects in memory, one store per database file path.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Realm implements Closeable
{
    public interface Transaction
    {
        void execute(Realm realm);
    }

    static class Store
    {
        final long schemaVersion;
        final Map<Class<?>, Map<Object, RealmObject>> tables = new ConcurrentHashMap<>();

        Store(long schemaVersion)
        {
            this.schemaVersion = schemaVersion;
        }
    }

    // Set by init; the files folder of the app, where Realm keeps its database files.
    static volatile File directory;
    private static final Map<String, Store> stores = new ConcurrentHashMap<>();

    private Store store;

    private Realm(Store store)
    {
        this.store = store;
    }

    public static void init(Context context)
    {
        directory = context.getFilesDir();
    }

    public static Realm getInstance(RealmConfiguration configuration)
    {
        synchronized (stores)
        {
            Store store = stores.get(configuration.path);
            if (store != null && store.schemaVersion != configuration.schemaVersion)
            {
                if (!configuration.deleteRealmIfMigrationNeeded)
                    throw new IllegalStateException("Migration needed for " + configuration.path);
                store = null;
            }
            if (store == null)
            {
                store = new Store(configuration.schemaVersion);
                stores.put(configuration.path, store);
            }
            return new Realm(store);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz)
    {
        return new RealmQuery<>(table(clazz));
    }

    /**
     * Runs the transaction at once on the calling thread, so its writes are stored when this returns.
     */
    public void executeTransactionAsync(Transaction transaction)
    {
        // Unlike Realm, which runs the transaction on a background thread, nothing here is
        // asynchronous.
        transaction.execute(this);
    }

    /**
     * Stores the object as given, replacing a stored object of its class with the same @PrimaryKey value.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object)
    {
        // No write transaction is needed here, unlike Realm, which throws outside one.
        Object key = primaryKeyValue(object);
        Map<Object, RealmObject> table = table(object.getClass());
        synchronized (table)
        {
            table.put(key, object);
        }
        return object;
    }

    @Override
    public void close()
    {
        store = null;
    }

    private Map<Object, RealmObject> table(Class<?> clazz)
    {
        if (store == null) throw new IllegalStateException("This Realm instance has been closed");
        return store.tables.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    private static Object primaryKeyValue(RealmObject object)
    {
        for (Field field : object.getClass().getDeclaredFields())
        {
            if (field.isAnnotationPresent(io.realm.annotations.PrimaryKey.class))
                return RealmQuery.fieldValue(object, field.getName());
        }
        throw new IllegalArgumentException(object.getClass().getName() + " has no @PrimaryKey field");
    }
}
