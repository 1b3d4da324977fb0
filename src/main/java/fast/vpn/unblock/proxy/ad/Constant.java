/*
 * Groups the string constants used for ads: one app ID, three native unit IDs (home, disconnect,
 * splash) and two interstitial unit IDs (select country, splash). The nested AdPlacement class
 * holds the short placement names that pair with these screens.
 */
package fast.vpn.unblock.proxy.ad;

public class Constant {

    public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";

    //NATIVE ADS
    public static final String ADMOB_NT_HOME = "YOUR_ADMOB_NATIVE_HOME_UNIT_ID";
    public static final String ADMOB_NT_DISCONNECT = "YOUR_ADMOB_NATIVE_DISCONNECT_UNIT_ID";
    public static final String ADMOB_NT_SPLASH = "YOUR_ADMOB_NATIVE_SPLASH_UNIT_ID";

    //INTERSTITIAL
    public static final String ADMOB_IT_SELECT_COUNTRY = "YOUR_ADMOB_INTERSTITIAL_SELECT_COUNTRY_UNIT_ID";
    public static final String ADMOB_IT_SPLASH = "YOUR_ADMOB_INTERSTITIAL_SPLASH_UNIT_ID";

    /**
     * An inner class with no instances of its own, used only as a namespace for its placement name
     * strings.
     */
    public class AdPlacement {
        public static final String HOME = "home";
        public static final String DISCONNECT = "disconnect";
        public static final String SELECT_COUNTRY = "select_country";
        public static final String SPLASH = "splash";
    }
}
