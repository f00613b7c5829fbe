// Stand-in for the WhirlyGlobe-Maply SDK's AttrDictionary: a plain map of named values.
package com.mousebird.maply;

import java.util.HashMap;
import java.util.Map;

public class AttrDictionary
{
    final Map<String, Object> values = new HashMap<>();

    // Null when the name is missing or its value is not a string.
    public String getString(String attrName)
    {
        Object value = values.get(attrName);
        return value instanceof String ? (String) value : null;
    }

    public void setString(String attrName, String value)
    {
        values.put(attrName, value);
    }
}
