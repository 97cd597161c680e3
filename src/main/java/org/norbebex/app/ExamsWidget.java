/*
 * Supplies the "exams" data key, drawn as a list by default.
 */
package org.norbebex.app;

public class ExamsWidget extends CgWidget {
    @Override
    String key() {
        return "exams";
    }

    @Override
    String kind() {
        return "list";
    }
}
