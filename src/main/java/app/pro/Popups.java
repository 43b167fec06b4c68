package app.pro;

import app.core.dialogs.Alerts;
import app.frames.Messages;
import app.pro.license.StreamSettings;

/**
 * Stand-in for the billing service: the licence gate of the Pro features. It answers unpaid, so
 * every gated feature shows the upgrade message and is refused. Nothing in the program unlocks it.
 */
public class Popups {

    /** show(...) result: the feature may be used. */
    public static final int RESULT_ACCEPTED = 1;
    /** show(...) result: the feature is refused (the upgrade message was shown). */
    public static final int RESULT_DECLINED = 0;

    /**
     * False unless setAllowed changes it, so by default show() refuses every feature and shows the
     * message.
     */
    private static boolean allowed = false;

    private Popups() {
    }

    /** For tests only; no code path of the program calls it. */
    static void setAllowed(boolean value) {
        allowed = value;
    }

    /**
     * @return whether the licence covers the feature (never without a licence)
     */
    public static boolean isAllowed(int kind, StreamSettings settings) {
        // kind and settings are not consulted; every feature gets the same answer.
        return allowed;
    }

    /**
     * The gate for a feature: RESULT_ACCEPTED when the licence covers it, otherwise the upgrade
     * message is shown and RESULT_DECLINED returned.
     */
    public static int show(int kind, StreamSettings settings, boolean modal, boolean showLink) {
        if (isAllowed(kind, settings)) {
            return RESULT_ACCEPTED;
        }
        // The feature's own message wins; with no message or null settings, the general text is
        // shown.
        String message = settings != null && settings.getMessage() != null
                ? settings.getMessage() : Messages.get("ProUpgrade.msg_feature_needs_pro");
        Alerts.showAlert(Messages.get("ProUpgrade.title"), message);
        return RESULT_DECLINED;
    }
}
