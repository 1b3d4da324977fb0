/* Stand-in for the billing SDK (com.imba.sdk.sub): nothing can be bought, every user is unpaid. */
package com.imba.sdk.sub.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.imba.sdk.sub.util.PremiumConfig;

/** The purchase screen. It finishes with RESULT_OK only when the user is subscribed. */
public class IABActivity extends Activity {

    public static final int REQUEST_CODE = 1001;

    /** Opens the purchase screen for an unpaid user and returns true; returns false otherwise. */
    public static boolean startIfNotSubs(Activity activity, String from) {
        if (PremiumConfig.get(activity).isSubscribed()) {
            return false;
        }
        activity.startActivityForResult(new Intent(activity, IABActivity.class).putExtra("from", from), REQUEST_CODE);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Premium plan\n\nPurchases are not available in this build.");
        setContentView(text);
    }

    @Override
    public void finish() {
        setResult(PremiumConfig.get(this).isSubscribed() ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }
}
