/* Stand-in for the ad SDK (ad.inflater): a plain house ad, no network. */
package ad.inflater.nativead;

/** A loaded native ad: its headline and the address of its image. */
public class GenericNativeAd {
    public final String headline;
    public final String imageUrl;

    public GenericNativeAd(String headline, String imageUrl) {
        this.headline = headline;
        this.imageUrl = imageUrl;
    }
}
