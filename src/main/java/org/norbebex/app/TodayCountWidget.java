/*
 * Subclass of CgWidget answering key "todayCount" and kind "stat".
 */
package org.norbebex.app;

public class TodayCountWidget extends CgWidget {
    String key() { return "todayCount"; }
    String kind() { return "stat"; }
}
