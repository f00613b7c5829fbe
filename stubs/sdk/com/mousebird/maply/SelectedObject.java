// Stand-in for the WhirlyGlobe-Maply SDK's SelectedObject: the globe object a tap selected.
package com.mousebird.maply;

public class SelectedObject
{
    public Object selObj;
}
