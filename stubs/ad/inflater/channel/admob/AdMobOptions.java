/* Stand-in for the ad SDK (ad.inflater): a plain house ad, no network. */
package ad.inflater.channel.admob;

import java.util.List;

/** The AdMob settings of a placement; the house ad needs none of them. */
public class AdMobOptions {
    public AdMobOptions setEnabled(boolean enabled) {
        return this;
    }

    public AdMobOptions setAdUnitId(String adUnitId) {
        return this;
    }

    public AdMobOptions setDeviceList(List<String> deviceList) {
        return this;
    }
}
