// Stand-in for the WhirlyGlobe-Maply SDK's ComponentObject: the handle for one batch added to the globe.
package com.mousebird.maply;

import java.util.ArrayList;
import java.util.List;

public class ComponentObject
{
    final List<Object> objects;
    final Object info;

    ComponentObject(List<?> objects, Object info)
    {
        this.objects = new ArrayList<>(objects);
        this.info = info;
    }
}
