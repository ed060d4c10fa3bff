/*
 * Tests the mobile-data broadcast under Robolectric. Each request carries a PendingIntent whose
 * creator package names the sender, plus an "enabled" extra. send() broadcasts the requests, runs
 * the main looper so they are handled, and returns every broadcast the application has sent, with
 * requests first and replies after. The tests check the telephony data state and, when a reply is
 * sent, its target component and "result" code. A user restriction on mobile networks must stop
 * the change.
 */
package com.velnenor.enterprise.mobiledataon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MobileDataOnReceiverTest {
    private static final String CALLER = "com.telelogos.addon.sony";
    private static final String ACTION = "com.velnenor.enterprise.ENABLE_MOBILE_DATA";

    private final Application application = RuntimeEnvironment.getApplication();
    private final TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);

    private Intent request(String creatorPackage) {
        // Each creator package gets its own request code, because an equal request code with an
        // equal Intent returns the same PendingIntent, and a later setCreatorPackage would
        // overwrite an earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(application, creatorPackage.hashCode(), new Intent(), PendingIntent.FLAG_IMMUTABLE);
        shadowOf(pendingIntent).setCreatorPackage(creatorPackage);
        return new Intent(ACTION).putExtra("p_intent", pendingIntent);
    }

    private List<Intent> send(Intent... requests) {
        for (Intent request : requests) {
            application.sendBroadcast(request);
        }
        // Broadcasts are only queued until the main looper runs, so idling here delivers them
        // before the sent list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(application).getBroadcastIntents();
    }

    @Test
    public void requestFromCallerTurnsMobileDataOnAndReplies() {
        // Index 0 is the request itself and index 1 is the reply.
        Intent reply = send(request(CALLER).putExtra("enabled", true)).get(1);
        assertTrue(telephonyManager.isDataEnabled());
        assertEquals(new ComponentName(CALLER, CALLER + ".AddonSonyDataReceiver"), reply.getComponent());
        assertEquals(0, reply.getIntExtra("result", -1));
    }

    @Test
    public void restrictionBlocksRequest() {
        shadowOf((UserManager) application.getSystemService(Context.USER_SERVICE))
                .setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS, true);
        Intent reply = send(request(CALLER).putExtra("enabled", true)).get(1);
        assertFalse(telephonyManager.isDataEnabled());
        assertEquals(2, reply.getIntExtra("result", -1));
    }

    @Test
    public void refusesRequestWithoutPendingIntentFromCallerOrEnabledExtra() {
        List<Intent> sent = send(new Intent(ACTION).putExtra("enabled", true),
                request("com.example.other").putExtra("enabled", true), request(CALLER));
        // Only the three requests are recorded, so none of them drew a reply.
        assertEquals(3, sent.size());
        assertFalse(telephonyManager.isDataEnabled());
    }
}
