/*
 * Supplies the "courses" data key, drawn as a list by default.
 */
package org.norbebex.app;

public class CoursesWidget extends CgWidget {
    @Override
    String key() {
        return "courses";
    }

    @Override
    String kind() {
        return "list";
    }
}
