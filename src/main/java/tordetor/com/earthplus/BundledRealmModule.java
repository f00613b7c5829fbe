package tordetor.com.earthplus;

import io.realm.annotations.RealmModule;

/**
 * This is the Realm module declaring the schema for the model classes that the Realm database uses.
 */
@RealmModule(classes = { CountryObject.class })
public class BundledRealmModule {
}
