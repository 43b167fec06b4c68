/*
 * Checks on a background thread whether the Windows firewall lets the app's executable through,
 * and shows a warning dialog with a help link when it does not and the user has not turned the
 * warning off. isBlockedByFirewall first writes the Java details, the executable path and the
 * network profile into the SystemInfo singleton. It then queries netsh twice and searches the rule
 * listing for that path, with parseFirewallRules cutting the listing into per-rule text blocks for
 * FirewallRule to read. run builds its dialog text from those SystemInfo values, so the check has
 * to finish before the alert is composed.
 */
package app.firewall;

import app.core.firewall.FirewallRule;
import app.core.logging.Logger;
import app.core.dialogs.Alerts;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.http.SystemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javafx.scene.image.Image;

/**
 * Calling start() runs the netsh commands and their waits on a new thread, while calling run()
 * directly would block the caller until both commands finish.
 */
public class FirewallChecker extends Thread {
  @Override
  public void run() {
    boolean warningDisabled = Pref.getInstance().isFirewallWarningDisabled();
    // The check runs even when the warning is disabled, so SystemInfo is filled with the entry
    // path and profile either way.
    boolean firewallOk = !isBlockedByFirewall();
    Logger.getInstance().info("Firewall Check", "Do we need to show firewall message? " + !firewallOk + "|" + warningDisabled);
    // A failed check returns false from isBlockedByFirewall and so counts as allowed, which means
    // an exception never leads to this dialog.
    if (!firewallOk && !warningDisabled) {
      Image image = new Image("/resources/firewall_entry_v3.png");
      Alerts.showWithLink("Add Touch Portal to your Firewall!", "Touch Portal requires to communicate through your network between your mobile device and your desktop. Please add \n\n" + 
        SystemInfo.getInstance().getFirewallEntry() + "\n\n" + "to your windows firewall to allow communication and enable it (You are on a " + 
        SystemInfo.getInstance().getNetworkProfile() + " profile so enable that.)", image, "https://www.app-support.example/faq.php?faqId=app-cannot-connect", 
        Messages.getString("Firewall.link_text"), Messages.getString("Firewall.prefix_link_text"));
      Logger.getInstance().error("Firewall Check", "Firewall not set in Windows Firewall. Could not make a connection.");
    } 
    Logger.getInstance().info("Firewall Check", "Checking Java version...");
  }
  
  /**
   * Returns true when the rule listing lacks the executable path, or when an allow rule for an
   * active profile is disabled. Returns false when the path appears and no such disabled rule is
   * met, and also false on any exception.
   */
  private boolean isBlockedByFirewall() {
    String firewallEntry;
    // The Java version and location are fixed strings, not read from the running JVM, and are
    // stored in SystemInfo for other readers.
    Logger.getInstance().info("System", "Touch Portal is Running on Java version: OpenJDK 17 (Internal)");
    SystemInfo.getInstance().setJavaVersion("OpenJDK 17  (Internal)");
    String javaLocation = "Internal";
    Logger.getInstance().info("System", "Java JRE / SDK location: " + javaLocation);
    SystemInfo.getInstance().setJavaLocation(javaLocation);
    // The executable is expected in the parent of java.home; for example, a java.home of
    // C:\App\jre gives C:\App\touchportal.exe.
    String javaHome = System.getProperty("java.home");
    File javaHomeDir = new File(javaHome);
    String parentDir = javaHomeDir.getParent();
    firewallEntry = "(unknown firewall entry)";
    try {
      firewallEntry = parentDir + File.separator + "touchportal.exe";
    } catch (Exception exception) {}
    Logger.getInstance().info("Firewall Check", "Firewall Entry: " + firewallEntry);
    SystemInfo.getInstance().setFirewallEntry(firewallEntry);
    boolean publicProfile = false;
    boolean privateProfile = false;
    try {
      // All of the command's standard output is read before waitFor, and the reader is closed in
      // finally even if reading throws.
      Process process = Runtime.getRuntime().exec("netsh advfirewall show currentprofile");
      StringBuilder stringBuilder = new StringBuilder();
      BufferedReader bufferedReader = null;
      try {
        String line;
        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while ((line = bufferedReader.readLine()) != null)
          stringBuilder.append(line + System.lineSeparator()); 
        process.waitFor();
      } finally {
        if (bufferedReader != null)
          bufferedReader.close(); 
      } 
      // Both headings are checked independently, so if both appear both flags are true and the
      // stored profile ends as Private, because it is set last.
      String profileOutput = stringBuilder.toString().trim().toLowerCase();
      if (profileOutput.contains("public profile settings")) {
        publicProfile = true;
        Logger.getInstance().info("Firewall Check", "Touch Portal is on a public network profile");
        SystemInfo.getInstance().setNetworkProfile("Public");
      } 
      if (profileOutput.contains("private profile settings")) {
        privateProfile = true;
        Logger.getInstance().info("Firewall Check", "Touch Portal is on a private network profile");
        SystemInfo.getInstance().setNetworkProfile("Private");
      } 
      // Lists every inbound rule with its details; both the listing and the entry are lowercased,
      // so the path matches regardless of case.
      process = Runtime.getRuntime().exec("netsh advfirewall firewall show rule name=all dir=in verbose");
      stringBuilder = new StringBuilder();
      bufferedReader = null;
      try {
        String line;
        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while ((line = bufferedReader.readLine()) != null)
          stringBuilder.append(line + System.lineSeparator()); 
        process.waitFor();
      } finally {
        if (bufferedReader != null)
          bufferedReader.close(); 
      } 
      String rulesOutput = stringBuilder.toString().trim().toLowerCase();
      String entryLower = firewallEntry.toLowerCase();
      // This is a plain substring test. Once the path appears anywhere, rules for inactive
      // profiles or with other actions are ignored, and the method returns false unless a disabled
      // allow rule is met.
      if (rulesOutput.contains(entryLower)) {
        ArrayList<FirewallRule> rules = parseFirewallRules(rulesOutput, firewallEntry);
        for (FirewallRule rule : rules) {
          // Only a disabled allow rule for an active profile ends the scan early with true;
          // enabled rules are just logged and the loop continues.
          if (publicProfile && rule.getProfile() == FirewallRule.PROFILE_PUBLIC && rule.getAction() == FirewallRule.ACTION_ALLOW) {
            if (!rule.isEnabled()) {
              Logger.getInstance().error("Firewall Check", "Firewall entry found but is disabled, possibly no connection for Touch Portal");
              return true;
            } 
            Logger.getInstance().info("Firewall Check", "Firewall entry found and is enabled! (Public profile)");
          } 
          if (privateProfile && rule.getProfile() == FirewallRule.PROFILE_PRIVATE && rule.getAction() == FirewallRule.ACTION_ALLOW) {
            if (!rule.isEnabled()) {
              Logger.getInstance().error("Firewall Check", "Firewall entry found but is disabled, possibly no connection for Touch Portal");
              return true;
            } 
            Logger.getInstance().info("Firewall Check", "Firewall entry found and is enabled! (Private profile)");
          } 
        } 
        return false;
      } 
      Logger.getInstance().info("Firewall Check", "Firewall entry was not found...");
      return true;
    } catch (Exception exception) {
      Logger.getInstance().error("Firewall Check", "Firewall Entry failed...");
      Logger.getInstance().error("Firewall Check", "Reason: " + exception.getMessage());
      return false;
    } 
  }
  
  // Each matching rule block is read from the dash separator line before the entry
  private ArrayList<FirewallRule> parseFirewallRules(String output, String entry) {
    // Each chunk runs from the nearest dash before a match for at most 1100 characters, or to the
    // end of the output. For example, a match at 5000 with the last dash at 4900 yields characters
    // 4900 to 5999. If no dash precedes a match, lastIndexOf returns -1 and substring throws, and
    // the caller's catch turns that into false.
    String separator = "-";
    int maxChunkLength = 1100;
    ArrayList<FirewallRule> rules = new ArrayList();
    int i = output.indexOf(entry.toLowerCase());
    while (i > -1) {
      int j = output.lastIndexOf(separator, i);
      String chunk = output.substring(j, Math.min(j + maxChunkLength, output.length()));
      FirewallRule rule = FirewallRule.parse(chunk);
      rules.add(rule);
      // The search resumes past the current match so it is not found again.
      i = output.indexOf(entry.toLowerCase(), i + entry.length());
    } 
    return rules;
  }
}
