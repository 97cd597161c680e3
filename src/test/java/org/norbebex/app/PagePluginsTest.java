/*
 * Drives the SystemBars, AppLink, Printer and Speech plugins through the bridge, as the page calls
 * them. It then inspects Robolectric shadows of the window, preferences, started intents, the
 * print manager and the speech engine. Printing runs under ShadowPrintHost, whose static fields
 * hold the last job. The speech tests start the engine by hand by calling its init listener with a
 * chosen status.
 */
package org.norbebex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.Window;

import androidx.core.view.WindowCompat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/** SystemBars, AppLink, Printer and Speech as the page calls them. */
public class PagePluginsTest extends BridgeTestBase {

    @Test
    public void setColorsPaintsTheBarsSavesTheThemeAndRefreshesWidgetsOnChange() throws Exception {
        start();
        // Binding a TodayWidget id gives the app a widget to refresh, so a theme change shows up
        // as a countable APPWIDGET_UPDATE broadcast.
        shadowOf(AppWidgetManager.getInstance(activity)).bindAppWidgetId(7, new ComponentName(activity, TodayWidget.class));
        resolved("SystemBars", "setColors", "{\"color\":\"#204060\",\"dark\":true,\"theme\":\"T1\"}");
        Window window = activity.getWindow();
        // The six-digit colour gets full alpha, so #204060 becomes 0xFF204060 on both bars and the
        // window background.
        assertEquals(0xFF204060, window.getStatusBarColor());
        assertEquals(0xFF204060, window.getNavigationBarColor());
        assertEquals(0xFF204060, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        // dark:true means a dark background, so the status bar does not use the light appearance.
        assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        SharedPreferences prefs = activity.getSharedPreferences("cg_theme", Context.MODE_PRIVATE);
        assertEquals("#204060", prefs.getString("background", null));
        assertTrue(prefs.getBoolean("dark", false));
        // The first saved theme triggers one widget repaint.
        assertEquals(1, widgetUpdates());
        assertEquals("T1", resolved("SystemBars", "getTheme", "{}").getString("theme"));

        // Colour and dark flag change but the theme stays T1: the bars turn light, yet the count
        // stays at 1, so the same theme does not repaint the widgets again.
        resolved("SystemBars", "setColors", "{\"color\":\"#FFFFFF\",\"theme\":\"T1\"}");
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        assertEquals(1, widgetUpdates());
        // A call with no theme key at all does not repaint either.
        resolved("SystemBars", "setColors", "{\"color\":\"#FFFFFF\"}");
        assertEquals(1, widgetUpdates());
    }

    @Test
    public void setColorsRejectsAMissingOrUnparseableColour() throws Exception {
        start();
        // A missing colour rejects before the theme is stored, so getTheme still answers an empty
        // string.
        assertEquals("Falta el color.", rejected("SystemBars", "setColors", "{\"theme\":\"T3\"}"));
        assertEquals("", resolved("SystemBars", "getTheme", "{}").getString("theme"));
        // An unparseable colour rejects with "Unknown color", yet the T2 sent with it has already
        // been stored.
        assertEquals("Unknown color", rejected("SystemBars", "setColors", "{\"color\":\"teal-ish\",\"theme\":\"T2\"}"));
        assertEquals("T2", resolved("SystemBars", "getTheme", "{}").getString("theme"));
    }

    @Test
    public void dynamicColorIsTheSystemAccent() throws Exception {
        start();
        // The answer is #RRGGBB: alpha is masked off and %06X pads to six upper-case hex digits,
        // so 0xFF1A73E8 would give #1A73E8.
        int accent = activity.getColor(android.R.color.system_accent1_600);
        assertEquals(String.format("#%06X", accent & 0xFFFFFF),
            resolved("SystemBars", "getDynamicColor", "{}").getString("color"));
    }

    @Test
    public void openExternalStartsOnlyHttpsLinks() throws Exception {
        start();
        // An https URL resolves and starts an ACTION_VIEW intent carrying exactly that URL.
        resolved("AppLink", "openExternal", "{\"url\":\"https://example.org/a\"}");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        // Plain http and a missing url get the same rejection, and the final null check shows that
        // neither started an activity.
        assertEquals("Dirección no válida.", rejected("AppLink", "openExternal", "{\"url\":\"http://example.org\"}"));
        assertEquals("Dirección no válida.", rejected("AppLink", "openExternal", "{}"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void getInfoAnswersTheManifestVersion() throws Exception {
        start();
        JSONObject info = resolved("AppLink", "getInfo", "{}");
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(1, info.getInt("versionCode"));
        // With no deep link received, getPending still answers url, as an empty string.
        assertEquals("", resolved("AppLink", "getPending", "{}").getString("url"));
    }

    @Test
    @Config(shadows = ShadowPrintHost.class)
    public void printPdfHandsTheSystemDialogAnAdapterThatCopiesThePdf() throws Exception {
        start();
        // jobs is static in the shadow, so it is reset before this test counts its own print jobs.
        ShadowPrintHost.jobs = 0;
        byte[] pdf = "%PDF-1.4 horario".getBytes(StandardCharsets.US_ASCII);
        resolved("Printer", "printPdf", "{\"base64\":\"" + Base64.encodeToString(pdf, Base64.NO_WRAP) + "\",\"name\":\"Horario\"}");
        // The plugin decodes the base64 into print.pdf in the cache directory before handing the
        // job over.
        assertArrayEquals(pdf, Files.readAllBytes(new File(activity.getCacheDir(), "print.pdf").toPath()));
        assertEquals("Horario", ShadowPrintHost.jobName);

        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        // The layout step is driven by hand with null old attributes and null extras; the callback
        // keeps the document info it receives.
        ShadowPrintHost.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
            new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { laidOut[0] = info; }
            }, null);
        // The document name is the name option with .pdf appended: Horario becomes Horario.pdf.
        assertEquals("Horario.pdf", laidOut[0].getName());
        File out = File.createTempFile("printed", ".pdf");
        PageRange[][] written = new PageRange[1][];
        // The copy is written while the descriptor is open; try-with-resources closes it before
        // the file is read back.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE)) {
            ShadowPrintHost.adapter.onWrite(new PageRange[] {new PageRange(0, 0)}, fd, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { written[0] = pages; }
                });
        }
        assertArrayEquals(pdf, Files.readAllBytes(out.toPath()));
        // Only page 0 was asked for, yet the adapter reports ALL_PAGES as written.
        assertArrayEquals(new PageRange[] {PageRange.ALL_PAGES}, written[0]);

        // Without base64 the call rejects and the job count stays at 1, so no second job reached
        // the print manager.
        assertEquals("Falta el PDF.", rejected("Printer", "printPdf", "{\"name\":\"x\"}"));
        assertEquals(1, ShadowPrintHost.jobs);
    }

    /** Robolectric's WebView has no provider and so no print adapter to give: the print manager
     *  receives the job with none, and the call resolves. */
    @Test
    @Config(shadows = ShadowPrintHost.class)
    public void printHandsThePageToThePrintManager() throws Exception {
        start();
        ShadowPrintHost.jobs = 0;
        resolved("Printer", "print", "{}");
        assertEquals(1, ShadowPrintHost.jobs);
        // With no name option, the job gets the default name asserted here.
        assertEquals("NorbeBex", ShadowPrintHost.jobName);
        assertNull(ShadowPrintHost.adapter);
    }

    /** The engine that the Speech plugin starts, once it has started it. */
    private static ShadowTextToSpeech engine() throws InterruptedException {
        // Polls up to 2000 times, 5 ms apart, until the plugin has created an engine.
        for (int i = 0; i < 2000 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; i++) Thread.sleep(5);
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** Starts the app, then the engine with that init status; answers the call that waited for it. */
    private JSONObject speechStarted(int status) throws Exception {
        start();
        // Only es-ES is made available, so any other tag, such as xx-YY, has no voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("es-ES"));
        // Sent before the engine is initialised, so this isAvailable call waits and is answered
        // only after onInit below.
        String waiting = send("Speech", "isAvailable", "{\"lang\":\"es-ES\"}");
        // The shadow engine does not initialise itself; the plugin's own listener is called with
        // the chosen status.
        engine().getOnInitListener().onInit(status);
        return answer(waiting).getJSONObject("data");
    }

    @Test
    public void speakResolvesWhenSpokenAndRejectsALanguageWithoutVoice() throws Exception {
        assertTrue(speechStarted(TextToSpeech.SUCCESS).getBoolean("available"));
        // Once the engine is started, later isAvailable calls answer directly.
        assertFalse(resolved("Speech", "isAvailable", "{\"lang\":\"xx-YY\"}").getBoolean("available"));

        resolved("Speech", "speak", "{\"text\":\"Hola\",\"lang\":\"es-ES\",\"rate\":1.5}");
        assertEquals("Hola", engine().getLastSpokenText());
        assertEquals(Locale.forLanguageTag("es-ES"), engine().getCurrentLanguage());
        // A language without a voice rejects with no_voice and speaks nothing, so the last spoken
        // text is still Hola.
        assertEquals("no_voice", rejected("Speech", "speak", "{\"text\":\"Hi\",\"lang\":\"xx-YY\"}"));
        assertEquals("Hola", engine().getLastSpokenText());
    }

    @Test
    public void anEngineThatFailsToStartHasNoVoice() throws Exception {
        // An ERROR init leaves no voice even for es-ES, which was made available, and speak then
        // rejects.
        assertFalse(speechStarted(TextToSpeech.ERROR).getBoolean("available"));
        assertEquals("no_voice", rejected("Speech", "speak", "{\"text\":\"Hola\",\"lang\":\"es-ES\"}"));
    }

    @Test
    public void stopResolvesWhatIsStillBeingSpoken() throws Exception {
        speechStarted(TextToSpeech.SUCCESS);
        // The engine reports the utterance done only when the main looper runs, which it does not
        // until stop has been handled: so stop finds it still pending.
        String speaking = send("Speech", "speak", "{\"text\":\"Un texto largo\",\"lang\":\"es-ES\"}");
        // Waits until the engine has been given the text, so stop reaches a live utterance.
        for (int i = 0; i < 2000 && engine().getLastSpokenText() == null; i++) Thread.sleep(5);
        String stop = send("Speech", "stop", "{}");
        for (int i = 0; i < 2000 && !engine().isStopped(); i++) Thread.sleep(5);
        Thread.sleep(50);
        assertTrue(answer(stop).getBoolean("success"));
        assertTrue(answer(speaking).getBoolean("success"));
        List<String> order = new ArrayList<>();
        // Collects the methodName of each reply whose name starts with s, in the order the scripts
        // reached the page.
        for (String js : scripts()) if (js.contains("\"methodName\":\"s")) order.add(reply(js).getString("methodName"));
        // speak's reply comes before stop's, so handling stop settles the pending speak first.
        assertEquals(Arrays.asList("speak", "stop"), order);
    }
}
