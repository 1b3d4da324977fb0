/* Stand-in for the ad SDK (ad.inflater): a plain house ad, no network. */
package ad.inflater.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The view that a native ad is shown in: icon, headline, ad-choice mark and banner. */
public class NativeAdInflaterView extends LinearLayout {
    public final ImageView icon;
    public final TextView headline;
    public final ImageView adChoice;
    public final ImageView banner;

    public NativeAdInflaterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        LinearLayout top = new LinearLayout(context);
        icon = new ImageView(context);
        headline = new TextView(context);
        adChoice = new ImageView(context);
        banner = new ImageView(context);
        top.addView(icon, new LayoutParams(size, size));
        top.addView(headline, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        top.addView(adChoice, new LayoutParams(size / 2, size / 2));
        addView(top);
        addView(banner, new LayoutParams(LayoutParams.MATCH_PARENT, size * 2));
    }

    public void fill(GenericNativeAd ad, NativeAdInflaterViewListener listener) {
        headline.setText(ad.headline);
        listener.loadIcon(ad.imageUrl, icon);
        listener.loadBanner(ad.imageUrl, banner);
        listener.loadAdChoice(ad.imageUrl, adChoice);
    }
}
