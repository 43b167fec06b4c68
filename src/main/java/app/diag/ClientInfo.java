/*
 * Builds the JSON text describing this host with short keys: LAN address, TCP and UDP ports from
 * Pref, OS name and numeric version code. It adds a list of other usable adapter addresses only
 * while the total size stays under a byte limit.
 */
package app.diag;

import app.core.MainJavaFXApp;
import app.core.network.ConnectionInfo;
import app.core.utilities.Pref;
import app.http.DesktopUtils;
import app.http.PlatformUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientInfo {

    public static String buildInfoJson() {
        // Stays "" when there is no main adapter, so "ip" is then an empty string.
        String lanIp = "";
        if (DesktopUtils.getMainAdapter() != null)
            lanIp = DesktopUtils.getMainAdapter().getIp();
        int port = Pref.getInstance().getPort();
        int udpPort = Pref.getInstance().getUdpPort();

        JSONObject ci = new JSONObject();
        ci.put("ip", lanIp);
        ci.put("wp", port);
        ci.put("up", udpPort);
        ci.put("os", PlatformUtils.getOsName());
        ci.put("v", MainJavaFXApp.appVersionCode);

        JSONArray addresses = new JSONArray();
        // Starts as the UTF-8 size of the object before the list is added.
        int byteCount = ci.toString().getBytes(StandardCharsets.UTF_8).length;

        ArrayList<ConnectionInfo> adapters = DesktopUtils.getAdapters();
        for (ConnectionInfo c : adapters) {
            String ipa = c.getIp();
            if (ipa == null || ipa.isBlank() ||
                    ipa.equalsIgnoreCase("127.0.0.1") ||
                    ipa.equalsIgnoreCase("192.168.56.1"))
                continue;

            addresses.put(c.getIp());
        }
        byteCount += addresses.toString().getBytes(StandardCharsets.UTF_8).length;
        // the address list is only added while the whole payload stays small enough
        if (byteCount < 2945)
            ci.put("is", addresses);
        return ci.toString();
    }
}
