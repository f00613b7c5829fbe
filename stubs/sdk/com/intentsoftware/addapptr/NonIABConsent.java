// Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr): the consent value the app passes.
package com.intentsoftware.addapptr;

public enum NonIABConsent
{
    OBTAINED
}
