/*
 * Supplies the "overdueCount" data key, drawn as a stat by default.
 */
package org.norbebex.app;

public class OverdueCountWidget extends CgWidget {
    @Override
    String key() {
        return "overdueCount";
    }

    @Override
    String kind() {
        return "stat";
    }
}
