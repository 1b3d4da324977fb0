/* Stand-in for the ad SDK (ad.inflater): a plain house ad, no network. */
package ad.inflater.nativead.template;

/** The look of a native ad; the house ad has one. */
public enum NativeTemplate {
    INFEED_3_NEW
}
