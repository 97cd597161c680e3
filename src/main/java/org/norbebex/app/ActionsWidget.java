/*
 * CgWidget subclass that only overrides key and kind, both returning "actions".
 */
package org.norbebex.app;

/** Acciones rápidas. */
public class ActionsWidget extends CgWidget {
    @Override String key() { return "actions"; }
    @Override String kind() { return "actions"; }
}
