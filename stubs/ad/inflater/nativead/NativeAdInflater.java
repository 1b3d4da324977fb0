/* Stand-in for the ad SDK (ad.inflater): a plain house ad, no network. */
package ad.inflater.nativead;

import ad.inflater.channel.admob.AdMobOptions;
import ad.inflater.nativead.template.NativeTemplate;

import android.content.Context;

/**
 * A native ad placement. Its ad is a house ad for the app itself, whose images are the app's icon,
 * so they load with no network.
 */
public class NativeAdInflater {
    private final Builder builder;

    private NativeAdInflater(Builder builder) {
        this.builder = builder;
    }

    /** Loads the ad again: fills the view and tells the listener. */
    public void reload() {
        if (!builder.enabled) return;
        Context context = builder.context;
        String image = "android.resource://" + context.getPackageName() + "/" + context.getApplicationInfo().icon;
        GenericNativeAd ad = new GenericNativeAd(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(), image);
        if (builder.adView != null) builder.adView.fill(ad, builder.viewListener);
        if (builder.listener != null) builder.listener.onAdLoaded(ad);
    }

    public static class Builder {
        private final Context context;
        private boolean enabled;
        private NativeAdInflaterView adView;
        private NativeAdInflaterViewListener viewListener;
        private NativeAdInflaterListenerImpl listener;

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

        public Builder setAdView(NativeAdInflaterView adView, NativeAdInflaterViewListener viewListener) {
            this.adView = adView;
            this.viewListener = viewListener;
            return this;
        }

        public Builder setNativeTemplate(NativeTemplate template) {
            return this;
        }

        public Builder setAdMobOptions(AdMobOptions adMobOptions) {
            return this;
        }

        public Builder setListener(NativeAdInflaterListenerImpl listener) {
            this.listener = listener;
            return this;
        }

        /** Builds the placement and loads its first ad. */
        public NativeAdInflater build() {
            NativeAdInflater nativeAd = new NativeAdInflater(this);
            nativeAd.reload();
            return nativeAd;
        }
    }
}
