/* Stand-in for the consent SDK (app.consent): names the document asked for. */
package app.consent;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** A plain screen that names the document; the real text is the SDK's. */
public class ConsentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("eula".equals(getIntent().getStringExtra("document")) ? "End User License Agreement" : "Privacy Policy");
        setContentView(text);
    }
}
