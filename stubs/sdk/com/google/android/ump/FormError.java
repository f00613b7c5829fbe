// Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump): an error from a form
// or an update; this stand-in never produces one.
package com.google.android.ump;

public class FormError
{
    private FormError()
    {
    }
}
