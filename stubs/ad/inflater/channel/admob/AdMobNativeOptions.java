/* Stand-in for the ad SDK (ad.inflater): a plain house ad, no network. */
package ad.inflater.channel.admob;

public class AdMobNativeOptions extends AdMobOptions {
    public static AdMobNativeOptions create() {
        return new AdMobNativeOptions();
    }
}
