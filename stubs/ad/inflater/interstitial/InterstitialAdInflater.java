/* Stand-in for the ad SDK (ad.inflater): a plain house ad, no network. */
package ad.inflater.interstitial;

import ad.inflater.channel.admob.AdMobOptions;

import android.content.Context;
import android.content.Intent;

/**
 * A full-screen ad placement. The house ad is ready as soon as it is loaded; showing it uses it
 * up until the next reload.
 */
public class InterstitialAdInflater {
    private final Context context;
    private final boolean enabled;
    private boolean loaded;
    private boolean showed;

    private InterstitialAdInflater(Builder builder) {
        this.context = builder.context;
        this.enabled = builder.enabled;
        reload();
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdShowed() {
        return showed;
    }

    public void show() {
        if (!loaded) return;
        context.startActivity(new Intent(context, InterstitialAdActivity.class));
        loaded = false;
        showed = true;
    }

    public void reload() {
        loaded = enabled;
        showed = false;
    }

    public static class Builder {
        private final Context context;
        private boolean enabled;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setAdPlacementName(String placementName) {
            return this;
        }

        public Builder setAdMobOptions(AdMobOptions adMobOptions) {
            return this;
        }

        public InterstitialAdInflater build() {
            return new InterstitialAdInflater(this);
        }
    }
}
