/*
 * Supplies the "materials" data key, drawn as a list by default.
 */
package org.norbebex.app;

public class MaterialsWidget extends CgWidget {
    @Override
    String key() {
        return "materials";
    }

    @Override
    String kind() {
        return "list";
    }
}
