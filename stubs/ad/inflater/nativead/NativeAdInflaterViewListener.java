/* Stand-in for the ad SDK (ad.inflater): a plain house ad, no network. */
package ad.inflater.nativead;

import android.widget.ImageView;

/** Loads the images of a native ad into its view. */
public interface NativeAdInflaterViewListener {
    void loadIcon(String url, ImageView imageView);

    void loadBanner(String url, ImageView imageView);

    void loadAdChoice(String url, ImageView adChoiceImageView);
}
