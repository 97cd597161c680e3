/*
 * Exercises the Push plugin through the bridge, with and without an initialised FirebaseApp. It
 * feeds CgMessagingService the intents that Firebase delivers. When POST_NOTIFICATIONS is not
 * granted, register asks for it and answers a token. A new-token event flags the stored state
 * stale until the next register. Incoming messages become notifications on the avisos channel
 * whose tap opens AppActivity, carrying the path when it is accepted.
 */
package org.norbebex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The Push plugin through the bridge and the messaging service. */
public class PushTest extends BridgeTestBase {
    /**
     * The runtime permission that register requests and that the service's notifications need.
     */
    private static final String PERMISSION = Manifest.permission.POST_NOTIFICATIONS;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withoutFirebaseNothingIsAskedAndRegisterIsRejected() throws Exception {
        // No FirebaseApp is initialised in this test, so the plugin reports itself unavailable.
        start();
        JSONObject status = resolved("Push", "status", "{}");
        assertFalse(status.getBoolean("available"));
        // prompt: the permission has been neither granted nor asked for.
        assertEquals("prompt", status.getString("permission"));
        // register rejects with not_configured before requesting anything, as the next assertion
        // shows.
        assertEquals("not_configured", rejected("Push", "register", "{}"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // unregister still succeeds when nothing was registered.
        assertTrue(call("Push", "unregister", "{}").getBoolean("success"));
    }

    /** Registers while the system asks for the permission, and answers the user's choice. */
    private JSONObject registerAnswering(int choice) throws Exception {
        // The request seen so far; the loop waits, up to 2000 rounds of 5 ms, until a different
        // request object appears.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        String id = send("Push", "register", "{}");
        ShadowActivity.PermissionsRequest asked = before;
        for (int i = 0; i < 2000 && asked == before; i++) {
            // Idling the main looper lets the plugin's permission request reach the activity.
            idle();
            asked = shadowOf(activity).getLastRequestedPermission();
            Thread.sleep(5);
        }
        assertArrayEquals(new String[] {PERMISSION}, asked.requestedPermissions);
        // The grant is put on the application before the result is dispatched, so the permission
        // state matches the answer.
        if (choice == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(PERMISSION);
        // The result intent for a permission request: the requested names and one result per name.
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {choice});
        // Dispatched as a permission result with the same request code that was asked, so the
        // plugin's pending request receives it.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
            Activity.RESULT_OK, result);
        // Answers the whole reply, so callers read data on success and error on failure.
        return answer(id);
    }

    @Test
    public void registerAsksForThePermissionThenAnswersTheToken() throws Exception {
        FirebaseApp.initializeApp(app);
        start();
        // A denial rejects with denied. The second register asks again, which registerAnswering
        // asserts, because the permission is still not granted.
        assertEquals("denied", registerAnswering(PackageManager.PERMISSION_DENIED).getJSONObject("error").getString("message"));
        String token = registerAnswering(PackageManager.PERMISSION_GRANTED).getJSONObject("data").getString("token");
        // The token is only checked to be non-empty.
        assertFalse(token.isEmpty());
        JSONObject status = resolved("Push", "status", "{}");
        assertTrue(status.getBoolean("available"));
        assertEquals("granted", status.getString("permission"));
    }

    @Test
    public void aNewTokenMarksItStaleUntilRegisterAndUnregisterDeletesIt() throws Exception {
        FirebaseApp.initializeApp(app);
        // Granting in advance lets register resolve directly, without a permission request.
        shadowOf(app).grantPermissions(PERMISSION);
        start();
        String token = resolved("Push", "register", "{}").getString("token");
        // A NEW_TOKEN intent with token n runs the service's token-refresh path.
        Robolectric.buildService(CgMessagingService.class,
            new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "n")).create().startCommand(0, 1);
        // The stale flag is kept in the cg_push preferences.
        assertTrue(app.getSharedPreferences("cg_push", Context.MODE_PRIVATE).getBoolean("stale", false));
        assertTrue(resolved("Push", "status", "{}").getBoolean("stale"));
        // register answers the same token as before and clears the stale flag.
        assertEquals(token, resolved("Push", "register", "{}").getString("token"));
        assertFalse(resolved("Push", "status", "{}").getBoolean("stale"));

        assertTrue(call("Push", "unregister", "{}").getBoolean("success"));
        // After unregister, register yields a different token, so unregister removed the old one.
        assertNotEquals(token, resolved("Push", "register", "{}").getString("token"));
    }

    /**
     * Runs one MESSAGING_EVENT through a freshly created service, then finds the posted
     * notification by content title; answers null when none matches.
     */
    private Notification receive(Bundle message, String title) {
        Robolectric.buildService(CgMessagingService.class,
            new Intent(FirebaseMessagingService.MESSAGING_EVENT).putExtras(message)).create().startCommand(0, 1);
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (title.equals(shadowOf(n).getContentTitle())) return n;
        return null;
    }

    @Test
    public void aMessagePostsANotificationThatOpensItsPath() {
        shadowOf(app).grantPermissions(PERMISSION);
        Bundle data = new Bundle();
        data.putString("title", "Nueva nota");
        data.putString("body", "Matemáticas: 9");
        data.putString("url", "/grades");
        // Title, body and url arrive as plain data keys.
        Notification n = receive(data, "Nueva nota");
        assertEquals("avisos", n.getChannelId());
        assertEquals("Matemáticas: 9", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        // A url with a single leading slash becomes the cg_path extra.
        assertEquals("/grades", open.getStringExtra("cg_path"));

        Bundle block = new Bundle();
        block.putString("title", "Aviso");
        block.putString("body", "Del bloque");
        Bundle fromBlock = new Bundle();
        // Title and body may instead come in a nested notification bundle.
        fromBlock.putBundle("notification", block);
        fromBlock.putString("url", "//evil.example/x");
        n = receive(fromBlock, "Aviso");
        assertEquals("Del bloque", shadowOf(n).getContentText());
        // A protocol-relative //host url is not passed on: the intent carries no cg_path.
        assertFalse(shadowOf(n.contentIntent).getSavedIntent().hasExtra("cg_path"));

        Bundle untitled = new Bundle();
        untitled.putString("body", "sin título");
        int before = shadowOf(app.getSystemService(NotificationManager.class)).size();
        // A message without a title posts nothing, and the unchanged notification count confirms
        // it.
        assertNull(receive(untitled, ""));
        assertEquals(before, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
