/* Stand-in for the billing SDK (com.imba.sdk.sub): nothing can be bought, every user is unpaid. */
package com.imba.sdk.sub.util;

import android.content.Context;

/** The user's plan, one per application; unpaid, and kept in memory only. */
public class PremiumConfig {
    private static PremiumConfig instance;
    private final Context context;
    private boolean subscribed;

    private PremiumConfig(Context context) {
        this.context = context;
    }

    public static synchronized PremiumConfig get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PremiumConfig(app);
        }
        return instance;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /** For tests alone: the app never calls it, and nothing else sets the plan. */
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }
}
