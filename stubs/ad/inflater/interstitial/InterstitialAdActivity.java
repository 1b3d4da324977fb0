/* Stand-in for the ad SDK (ad.inflater): a plain house ad, no network. */
package ad.inflater.interstitial;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/** The full-screen house ad; a tap or Back closes it. */
public class InterstitialAdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Ad: " + getApplicationInfo().loadLabel(getPackageManager()) + "\n\nTap to close");
        text.setOnClickListener(v -> finish());
        setContentView(text);
    }
}
