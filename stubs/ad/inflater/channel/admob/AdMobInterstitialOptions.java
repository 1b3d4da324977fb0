/* Stand-in for the ad SDK (ad.inflater): a plain house ad, no network. */
package ad.inflater.channel.admob;

public class AdMobInterstitialOptions extends AdMobOptions {
    public static AdMobInterstitialOptions create() {
        return new AdMobInterstitialOptions();
    }
}
