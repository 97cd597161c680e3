package org.norbebex.app;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host stand-in for the system print dialog: keeps the last job that the print manager receives. */
@Implements(PrintManager.class)
public class ShadowPrintHost {
    static String jobName;
    static PrintDocumentAdapter adapter;
    static int jobs;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobName = name;
        adapter = documentAdapter;
        jobs++;
        return null;
    }
}
