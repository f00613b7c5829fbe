// Stand-in for the Realm database (io.realm): which database file to open, and at which schema version.
package io.realm;

import java.io.File;

/**
 * Reduces the builder to a path under the folder Realm.init set, which keys Realm's in-memory
 * store; no database file is ever written.
 */
public class RealmConfiguration
{
    final String path;
    final long schemaVersion;
    final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(String path, long schemaVersion, boolean deleteRealmIfMigrationNeeded)
    {
        this.path = path;
        this.schemaVersion = schemaVersion;
        this.deleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
    }

    public static class Builder
    {
        private String name = "default.realm";
        private long schemaVersion;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion)
        {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded()
        {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build()
        {
            File directory = Realm.directory;
            if (directory == null) throw new IllegalStateException("Realm.init(Context) has not been called");
            return new RealmConfiguration(new File(directory, name).getPath(), schemaVersion, deleteRealmIfMigrationNeeded);
        }
    }
}
