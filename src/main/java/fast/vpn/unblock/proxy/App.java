/*
 * Initialises the consent module once per process before any screen starts.
 */
package fast.vpn.unblock.proxy;

import android.app.Application;

import app.consent.Consent;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Consent.init(this);
    }
}
