/*
 * Implements the native ad inflater's image callbacks by having Picasso load each URL into the
 * target ImageView. The icon, banner and AdChoices image are all handled by the same load-into
 * call.
 */
package fast.vpn.unblock.proxy.ad;

import ad.inflater.nativead.NativeAdInflaterViewListener;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class NativeAdInflaterViewListenerImpl implements
        NativeAdInflaterViewListener {

    @Override
    public void loadIcon(String url, ImageView imageView) {
        Picasso.get().load(url).into(imageView);
    }

    @Override
    public void loadBanner(String url, ImageView imageView) {
        Picasso.get().load(url).into(imageView);
    }

    @Override
    public void loadAdChoice(String url, ImageView adChoiceImageView) {
        Picasso.get().load(url).into(adChoiceImageView);
    }

}
