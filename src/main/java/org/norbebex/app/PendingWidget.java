/*
 * Supplies the "pending" data key, drawn as a stat by default.
 */
package org.norbebex.app;

public class PendingWidget extends CgWidget {
    @Override
    String key() {
        return "pending";
    }

    @Override
    String kind() {
        return "stat";
    }
}
