package app.http;

/**
 * In-memory facts about the system gathered at start-up (Java version and location, the
 * expected firewall program entry, the network profile) for later diagnostics.
 */
public class SystemInfo {

    /**
     * Created when the class loads, so every caller shares this one object without locking in
     * getInstance.
     */
    private static final SystemInfo instance = new SystemInfo();

    /**
     * All fields start as "", so a getter returns "" for a fact that was never set.
     */
    private String javaVersion = "";
    private String javaLocation = "";
    private String firewallEntry = "";
    private String networkProfile = "";

    private SystemInfo() {
    }

    public static SystemInfo getInstance() {
        return instance;
    }

    /**
     * Getters and setters share the object's lock, so a value set on one thread is seen by readers
     * on another.
     */
    public synchronized String getJavaVersion() {
        return javaVersion;
    }

    public synchronized void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public synchronized String getJavaLocation() {
        return javaLocation;
    }

    public synchronized void setJavaLocation(String javaLocation) {
        this.javaLocation = javaLocation;
    }

    public synchronized String getFirewallEntry() {
        return firewallEntry;
    }

    public synchronized void setFirewallEntry(String firewallEntry) {
        this.firewallEntry = firewallEntry;
    }

    public synchronized String getNetworkProfile() {
        return networkProfile;
    }

    public synchronized void setNetworkProfile(String networkProfile) {
        this.networkProfile = networkProfile;
    }
}
