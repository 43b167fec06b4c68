package app.core.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.core.connection.SecureConnection;

import java.util.Date;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

/** Notification center: unread count on the title-bar button, option timeout, "Allow". */
class NotificationCenterTest {

    private static Notification notification(String id, Date end) {
        Notification n = new Notification();
        n.setId(id);
        n.setTitle("t");
        n.setMessage("m");
        n.setStartDate(new Date());
        n.setEndDate(end);
        n.setRead(false);
        return n;
    }

    @Test
    void countFollowsUnreadAndButtonShowsIt() {
        NotificationCenter center = NotificationCenter.get();
        Button button = FxTestSupport.call(Button::new);
        FxTestSupport.run(() -> center.setButton(button));
        // The center is a shared singleton, so counts are checked relative to this starting value.
        int before = center.getCount();

        center.add(notification("count-1", new Date()));
        // A second add with the same id must not raise the count.
        center.add(notification("count-1", new Date()));   // same id: kept once
        // Ends 3 × 24 × 3600 × 1000 = 259,200,000 ms ago. The count rises by only one, so this
        // expired notification is not counted.
        center.add(notification("count-old", new Date(System.currentTimeMillis() - 3L * 24 * 3600 * 1000)));
        // The button text is compared only after the flush, so its update is not assumed to be
        // immediate.
        FxTestSupport.flush();
        assertEquals(before + 1, center.getCount());
        assertEquals("" + (before + 1), FxTestSupport.call(button::getText));

        // opening the list reads them
        center.open();
        FxTestSupport.flush();
        assertEquals(0, center.getCount());
        assertEquals("0", FxTestSupport.call(button::getText));
    }

    @Test
    void optionGoesAwayAfterItsTimeout() throws Exception {
        Notification n = notification("timeout-1", new Date());
        // The loop below waits up to 5 s, polling every 50 ms, for this option to drop off on its
        // own.
        n.setOptions(new NotificationOption().setId("1").setLabel("Allow").setTimeout(1).build());
        NotificationCenter.get().add(n);
        assertEquals(1, n.getOptions().size());
        long end = System.currentTimeMillis() + 5000;
        while (!n.getOptions().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(n.getOptions().isEmpty());
    }

    @Test
    void allowOptionStoresThePairAndRemovesTheNotification() {
        // A fresh code per run, so the pair cannot already be allowed from an earlier run.
        String code = "c" + System.nanoTime();
        Notification n = notification("SECURE_CODE_" + code, new Date());
        NotificationOption allow = new NotificationOption().setSecureCode(code, "Dev One").setTimeout(60);
        n.setOptions(allow.build());
        NotificationCenter.get().add(n);
        assertFalse(SecureConnection.isAllowed("Dev One", code));

        NotificationCenter.get().runOption(n, allow);
        assertTrue(SecureConnection.isAllowed("Dev One", code));
        // The allowance is for the device name and code together. The same code under another name
        // stays refused.
        assertFalse(SecureConnection.isAllowed("Dev Two", code));
        assertFalse(NotificationCenter.get().getNotifications().contains(n));
    }
}
