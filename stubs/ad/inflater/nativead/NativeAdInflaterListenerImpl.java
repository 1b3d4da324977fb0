/* Stand-in for the ad SDK (ad.inflater): a plain house ad, no network. */
package ad.inflater.nativead;

/** Told when a native ad has loaded. */
public class NativeAdInflaterListenerImpl {
    public void onAdLoaded(GenericNativeAd ad) {
    }
}
