/*
 * Subclass of CgWidget answering key "tomorrow" and kind "list".
 */
package org.norbebex.app;

public class TomorrowWidget extends CgWidget {
    String key() { return "tomorrow"; }
    String kind() { return "list"; }
}
