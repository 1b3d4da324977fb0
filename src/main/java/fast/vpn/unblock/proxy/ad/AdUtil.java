/*
 * Holds a shared, mutable list of two test device ID strings, which testDeviceList returns by
 * reference rather than as a copy.
 */
package fast.vpn.unblock.proxy.ad;

import java.util.ArrayList;
import java.util.List;

public class AdUtil {

    public static List<String> testDeviceIds = new ArrayList<String>() {
        {
            add("7958395BAE2F66089FD2B7D9EC42069E");
            add("7C34669468EC6B9370387F0D120C47E6");
        }
    };

    public static List<String> testDeviceList() {
        return testDeviceIds;
    }
}
