/*
 * Subclass of CgWidget answering key "upcoming" and kind "list".
 */
package org.norbebex.app;

public class TasksWidget extends CgWidget {
    String key() { return "upcoming"; }
    String kind() { return "list"; }
}
