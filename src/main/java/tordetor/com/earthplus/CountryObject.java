/*
 * A Realm-stored country record with a code, an indexed name, and float latitude and longitude.
 */
package tordetor.com.earthplus;

import io.realm.RealmObject;
import io.realm.annotations.Index;

public class CountryObject extends RealmObject
{
    public String code;
    @Index
    public String name;
    public float latitude;
    public float longitude;

    public CountryObject() {

    }
}
