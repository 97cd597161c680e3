/*
 * Subclass of CgWidget answering key "today" and kind "list".
 */
package org.norbebex.app;

public class TodayWidget extends CgWidget {
    String key() { return "today"; }
    String kind() { return "list"; }
}
