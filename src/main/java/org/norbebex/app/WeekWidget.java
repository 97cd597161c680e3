/*
 * Subclass of CgWidget answering key "week" and kind "week".
 */
package org.norbebex.app;

public class WeekWidget extends CgWidget {
    String key() { return "week"; }
    String kind() { return "week"; }
}
