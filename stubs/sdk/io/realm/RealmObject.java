// Stand-in for the Realm database (io.realm): the base class of stored model classes.
package io.realm;

/**
 * Empty here; Realm's has instance methods such as isValid.
 */
public abstract class RealmObject
{
}
