// Stand-in for the AATKit ad SDK (com.intentsoftware.addapptr): a consent given as one fixed value.
package com.intentsoftware.addapptr;

public class SimpleConsent
{
    final NonIABConsent consent;

    public SimpleConsent(NonIABConsent consent)
    {
        this.consent = consent;
    }
}
