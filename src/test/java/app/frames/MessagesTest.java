package app.frames;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MessagesTest {

    @Test
    void argumentsFillPlaceholdersAndMissingKeyGivesTheKey() {
        assertEquals("The log could not be copied to the clipboard. You can open the log file yourself at: /x/log.txt",
                Messages.getString("Logs.err_cannot_copy", "/x/log.txt"));
        assertEquals("3 device(s) connected, 1 partially connected",
                Messages.get("MultiConnection.label_amount_connected_devices_and_partial", "3", "1"));
        // A missing key comes back as the key itself, with or without arguments.
        assertEquals("No.such.key", Messages.get("No.such.key"));
        assertEquals("No.such.key", Messages.getString("No.such.key", "arg"));
    }
}
