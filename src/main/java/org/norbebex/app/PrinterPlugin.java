/*
 * Exposes two printing calls to the web layer. print hands the current WebView page to the system
 * print dialog. printPdf decodes a base64 PDF into a cache file and gives PrintManager a
 * PdfFileAdapter over it; the print system later asks that adapter for layout and then for bytes.
 * Both calls resolve once the job is handed over, not when printing ends.
 */
package org.norbebex.app;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Base64;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plugin nativo de impresión. Imprime la página actual del WebView o un
 * PDF recibido en base64, que se vuelca en la caché local y se entrega
 * al diálogo de impresión del sistema (PrintManager).
 */
@CapacitorPlugin(name = "Printer")
public class PrinterPlugin extends Plugin {

    @PluginMethod
    public void print(PluginCall call) {
        // WebView methods must run on the UI thread, so the adapter is created there; any error
        // rejects the call with its message.
        getActivity().runOnUiThread(() -> {
            try {
                PrintManager manager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                PrintDocumentAdapter adapter = getBridge().getWebView().createPrintDocumentAdapter("NorbeBex");
                manager.print("NorbeBex", adapter, new PrintAttributes.Builder().build());
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod
    public void printPdf(PluginCall call) {
        String base64 = call.getString("base64");
        // The name serves as both the job title and the document's file name.
        String name = call.getString("name", "NorbeBex");
        if (base64 == null) {
            call.reject("Falta el PDF.");
            return;
        }
        try {
            // The same cache file is reused, so each call overwrites the previous PDF. Decoding
            // and writing happen on the calling thread, and invalid base64 throws and rejects the
            // call.
            File file = new File(getContext().getCacheDir(), "print.pdf");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(base64, Base64.DEFAULT));
            }
            getActivity().runOnUiThread(() -> {
                PrintManager manager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                // The adapter reads the file only when the print system asks it to write.
                manager.print(name, new PdfFileAdapter(file, name), new PrintAttributes.Builder().build());
                call.resolve();
            });
        } catch (Exception e) {
            call.reject(e.getMessage());
        }
    }

    /**
     * Imprime un PDF ya generado copiando sus bytes tal cual.
     */
    private static class PdfFileAdapter extends PrintDocumentAdapter {
        /**
         * The file must still exist when onWrite runs later.
         */
        private final File file;
        private final String name;

        PdfFileAdapter(File file, String name) {
            this.file = file;
            this.name = name;
        }

        @Override
        public void onLayout(
            PrintAttributes oldAttributes,
            PrintAttributes newAttributes,
            CancellationSignal cancelHandler,
            LayoutResultCallback callback,
            Bundle extras
        ) {
            // Cancellation is honored first. Otherwise the layout reports a document with no page
            // count and marks the content changed, so the system asks for a fresh write.
            if (cancelHandler.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(name + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(
            PageRange[] pages,
            ParcelFileDescriptor destination,
            CancellationSignal cancelHandler,
            WriteResultCallback callback
        ) {
            try (
                InputStream in = new FileInputStream(file);
                OutputStream out = new FileOutputStream(destination.getFileDescriptor())
            ) {
                byte[] buf = new byte[16384];
                int read;
                while ((read = in.read(buf)) > 0) out.write(buf, 0, read);
                // Reports all pages whatever ranges were requested, since the PDF passes through
                // whole.
                callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
            } catch (Exception e) {
                // Any I/O error, including a missing file, fails the write with its message.
                callback.onWriteFailed(e.getMessage());
            }
        }
    }
}
