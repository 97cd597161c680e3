/*
 * Subclass of CgWidget answering key "weekProgress" and kind "stat".
 */
package org.norbebex.app;

public class WeekProgressWidget extends CgWidget {
    String key() { return "weekProgress"; }
    String kind() { return "stat"; }
}
