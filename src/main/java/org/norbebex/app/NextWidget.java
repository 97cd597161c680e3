/*
 * Supplies the "next" data key, drawn as a stat by default.
 */
package org.norbebex.app;

public class NextWidget extends CgWidget {
    @Override
    String key() {
        return "next";
    }

    @Override
    String kind() {
        return "stat";
    }
}
