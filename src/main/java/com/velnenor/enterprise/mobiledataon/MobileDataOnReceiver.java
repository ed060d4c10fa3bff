/*
 * Handles a broadcast asking to turn mobile data on or off. It checks that the attached
 * PendingIntent was created by one expected package, then applies the change unless a device
 * policy disables mobile data. It replies with an explicit broadcast carrying a numeric result.
 * onReceive does the validation and the reply, while enableMobileData chooses between the policy
 * block, the TelephonyManager call and a reflective ConnectivityManager fallback.
 */
package com.velnenor.enterprise.mobiledataon;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velnenor.enterprise.DevicePolicies;

import java.lang.reflect.Method;

/**
 * Simple intent receiver which changes mobile data status when intent was received
 */
public class MobileDataOnReceiver extends BroadcastReceiver {
    private static final String TAG = "MobileDataOnReceiver";
    private static final String EXTRA_ENABLED = "enabled";
    private static final String ACTION_ENABLE_MOBILE_DATA = "com.velnenor.enterprise.ENABLE_MOBILE_DATA";
    /**
     * The PendingIntent under this key is used only to learn which package created it; it is never
     * sent.
     */
    private static final String EXTRA_PENDING_INTENT = "p_intent";
    private static final String EXTRA_RESULT = "result";
    private static final String ACTION_ENABLE_MOBILE_DATA_RESULT = "com.velnenor.enterprise.ENABLE_MOBILE_DATA_RESULT";
    /**
     * This name is used both for the creator-package check and, with RECEIVER_NAME, for the
     * reply's target component.
     */
    private static final String EXPECTED_CALLER_PACKAGE_NAME = "com.telelogos.addon.sony";
    private static final String RECEIVER_NAME = ".AddonSonyDataReceiver";

    /**
     * These codes go back in EXTRA_RESULT and report only how the request ended, not the resulting
     * data state.
     */
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_BLOCKED_BY_POLICY = 2;

    /**
     * Reports RESULT_SUCCESS whenever no call throws; the data state is never read back.
     */
    private int enableMobileData(Context context, boolean enable) {
        int result = RESULT_SUCCESS;

        try {
            DevicePolicies devicePolicies = new DevicePolicies(context);
            // Any exception or error from the policy lookup is swallowed, so a failed lookup lets
            // the request go ahead unblocked.
            if (devicePolicies.isMobileDataDisabled(null)) {
                return RESULT_BLOCKED_BY_POLICY;
            }
        } catch (Exception ignored) {
        } catch (Error ignored) {
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            telephonyManager.setDataEnabled(enable);
        } catch (NoSuchMethodError noSuchMethod) {
            // Fall back to the hidden ConnectivityManager API on older platforms
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // This path runs only when setDataEnabled is missing at runtime; other exceptions from
            // that call propagate out of onReceive.
            try {
                // Any reflection failure, such as a missing method or a refused invoke, becomes
                // RESULT_ERROR.
                Method setMobileDataEnabledMethod = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled",
                        Boolean.TYPE);
                setMobileDataEnabledMethod.invoke(connectivityManager, enable);
            } catch (Exception reflectionFailure) {
                Log.w(TAG, "Can't enable mobile data old way.");
                result = RESULT_ERROR;
            }
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!intent.hasExtra(EXTRA_PENDING_INTENT)) {
            Log.e(TAG, "Missing pending intent");
            return;
        }

        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);

        // The creator check runs before the action check, so a request from another package gets
        // only a log line and no reply.
        if (!EXPECTED_CALLER_PACKAGE_NAME.equals(pendingIntent.getCreatorPackage())) {
            Log.e(TAG, "Incorrect package name: " + pendingIntent.getCreatorPackage());
            return;
        }

        if (!ACTION_ENABLE_MOBILE_DATA.equals(intent.getAction()) || !intent.hasExtra(EXTRA_ENABLED)){
            Log.e(TAG, "Incorrect action or missing extra");
            return;
        }

        // hasExtra was checked above, so the false default applies only when the extra holds a
        // non-boolean value.
        int result = enableMobileData(context, intent.getBooleanExtra(EXTRA_ENABLED, false));
        Intent resultIntent = new Intent(ACTION_ENABLE_MOBILE_DATA_RESULT);
        resultIntent.putExtra(EXTRA_RESULT, result);
        // The reply goes to an explicit component in the expected package, so no other receiver
        // gets it.
        resultIntent.setComponent(new ComponentName(EXPECTED_CALLER_PACKAGE_NAME, EXPECTED_CALLER_PACKAGE_NAME + RECEIVER_NAME));
        context.sendBroadcast(resultIntent);
    }
}
