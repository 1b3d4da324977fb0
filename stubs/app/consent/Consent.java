/* Stand-in for the consent SDK (app.consent): names the document asked for. */
package app.consent;

import android.content.Context;
import android.content.Intent;

public class Consent {
    private static final Consent INSTANCE = new Consent();
    private Context context;

    /** Called once by the Application. */
    public static void init(Context context) {
        INSTANCE.context = context.getApplicationContext();
    }

    public static Consent instance() {
        return INSTANCE;
    }

    /** Shows the document "eula" or "policy". */
    public void showConsent(String document) {
        context.startActivity(new Intent(context, ConsentActivity.class)
                .putExtra("document", document)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
