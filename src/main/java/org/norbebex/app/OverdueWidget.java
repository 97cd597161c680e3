/*
 * Supplies the "overdue" data key, drawn as a list by default.
 */
package org.norbebex.app;

public class OverdueWidget extends CgWidget {
    @Override
    String key() {
        return "overdue";
    }

    @Override
    String kind() {
        return "list";
    }
}
