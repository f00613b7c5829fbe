// Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr): what every placement has.
package com.intentsoftware.addapptr;

public interface Placement
{
    String getName();
}
