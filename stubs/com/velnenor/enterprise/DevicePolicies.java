// Stand-in for the device's enterprise library, which this build can't have:
// it answers from the platform's own user restriction on mobile networks.
package com.velnenor.enterprise;

import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

public class DevicePolicies {
    private final Context context;

    public DevicePolicies(Context context) {
        this.context = context;
    }

    public boolean isMobileDataDisabled(ComponentName admin) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
    }
}
