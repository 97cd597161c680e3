/*
 * Subclass of CgWidget answering key "weight" and kind "stat".
 */
package org.norbebex.app;

public class WeightWidget extends CgWidget {
    String key() { return "weight"; }
    String kind() { return "stat"; }
}
