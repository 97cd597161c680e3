/*
 * CgWidget subclass whose key is "average" but whose kind is "stat".
 */
package org.norbebex.app;

/** Promedio. */
public class AverageWidget extends CgWidget {
    @Override String key() { return "average"; }
    @Override String kind() { return "stat"; }
}
