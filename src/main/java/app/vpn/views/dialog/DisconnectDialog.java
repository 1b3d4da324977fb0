/*
 * Built with its layout in the constructor so the setters can find their views; callers chain
 * setNativeOptions and then set the button action.
 */
package app.vpn.views.dialog;

import ad.inflater.nativead.NativeAdInflater;
import ad.inflater.nativead.NativeAdInflaterView;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

import fast.vpn.unblock.proxy.R;
import fast.vpn.unblock.proxy.ad.NativeAdInflaterViewListenerImpl;

/**
 * Asks before a session is closed, with a native ad under the question.
 */
public class DisconnectDialog extends AppCompatDialog {

    public interface OnBtnClickListener {
        void onClick();
    }

    public DisconnectDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_disconnect);
    }

    /** Builds the ad of builder into this dialog's ad view. */
    public DisconnectDialog setNativeOptions(NativeAdInflater.Builder builder) {
        // Relies on the layout set in the constructor; the ad is built into this view.
        NativeAdInflaterView adView = findViewById(R.id.dialog_ad);
        builder.setAdView(adView, new NativeAdInflaterViewListenerImpl()).build();
        return this;
    }

    public void setOnBtnClickListener(OnBtnClickListener listener) {
        // Only forwards the click; the dialog is not dismissed here.
        findViewById(R.id.btn_disconnect).setOnClickListener(v -> listener.onClick());
    }
}
