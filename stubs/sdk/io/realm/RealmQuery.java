// Stand-in for the Realm database (io.realm): a query over the stored objects of one class.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RealmQuery<E extends RealmObject>
{
    private final Map<Object, RealmObject> table;
    private final List<String[]> conditions = new ArrayList<>();

    RealmQuery(Map<Object, RealmObject> table)
    {
        this.table = table;
    }

    public RealmQuery<E> equalTo(String fieldName, String value)
    {
        conditions.add(new String[] { fieldName, value });
        return this;
    }

    @SuppressWarnings("unchecked")
    public E findFirst()
    {
        synchronized (table)
        {
            for (RealmObject object : table.values())
            {
                boolean matches = true;
                for (String[] condition : conditions)
                {
                    matches = matches && Objects.equals(fieldValue(object, condition[0]), condition[1]);
                }
                // Returns the stored instance itself, whereas Realm's findFirst returns a managed
                // object tied to the open database that reflects later writes.
                if (matches) return (E) object;
            }
        }
        return null;
    }

    static Object fieldValue(RealmObject object, String fieldName)
    {
        try
        {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass().getName(), e);
        }
    }
}
