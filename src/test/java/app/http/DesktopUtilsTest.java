package app.http;

import app.core.messages.RestoreFailedMsg;
import app.core.utilities.Pref;
import com.google.common.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(20)
class DesktopUtilsTest {

    private final AtomicInteger failed = new AtomicInteger();
    private final Object listener = new Object() {
        @Subscribe
        public void onFailed(RestoreFailedMsg msg) {
            failed.incrementAndGet();
        }
    };
    private String oldPort;

    @BeforeEach
    void setUp() {
        oldPort = Pref.getInstance().getString("port");
        // Shortened so the no-answer case fails after about half a second. tearDown puts back
        // 2000.
        DesktopUtils.restoreTimeout = 500;
        // Counts RestoreFailedMsg posts during this test. It is unregistered in tearDown so later
        // tests do not add to it.
        EventBus.get().register(listener);
    }

    @AfterEach
    void tearDown() {
        EventBus.get().unregister(listener);
        // Puts back the saved port so this test's throwaway port does not outlive it.
        Pref.getInstance().setString("port", oldPort);
        DesktopUtils.restoreTimeout = 2000;
    }

    /** Serves one connection on 127.0.0.1, records the line received and answers with the reply (null: no answer). */
    private Thread serve(ServerSocket server, String reply, AtomicReference<String> received) {
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                received.set(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                if (reply != null) {
                    new PrintWriter(s.getOutputStream(), true).println(reply);
                }
                // Holding the socket open for 800 ms, longer than the 500 ms restoreTimeout, makes
                // a missing reply a timeout rather than a closed connection.
                Thread.sleep(800);
            } catch (Exception e) {
                // test ends
            }
        });
        t.start();
        return t;
    }

    @Test
    void restoreSendsRestoreAndOnlyARestoredAnswerCountsAsOurInstance() throws Exception {
        // Port 0 takes any free port, bound to loopback only.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Pref.getInstance().setString("port", String.valueOf(server.getLocalPort()));
            AtomicReference<String> received = new AtomicReference<>();
            Thread t = serve(server, "{\"type\":\"restored\"}", received);
            DesktopUtils.restoreRunningInstance();
            t.join();
            assertEquals("restore", new JSONObject(received.get()).getString("type"));
            assertEquals(0, failed.get());

            // Something that answers but not with "restored" is not counted as our instance.
            t = serve(server, "HTTP/1.1 400 Bad Request", received);
            DesktopUtils.restoreRunningInstance();
            t.join();
            // The failure count accumulates over the three calls in this test.
            assertEquals(1, failed.get());

            t = serve(server, null, received);
            DesktopUtils.restoreRunningInstance();
            t.join();
            assertEquals(2, failed.get());
        }
    }

    @Test
    void restoreWithNothingListeningPostsRestoreFailed() throws Exception {
        int port;
        // The socket is closed before use, so the port is known to be free and the connection is
        // refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        Pref.getInstance().setString("port", String.valueOf(port));
        DesktopUtils.restoreRunningInstance();
        // Checked right after the call, so the failure is posted before restoreRunningInstance
        // returns.
        assertEquals(1, failed.get());
    }

    @Test
    void centringHelpersAndReadAll() throws Exception {
        java.awt.Point p = DesktopUtils.centerIn(700, 400, 100, 50, 1100, 800);
        // Centres a 700×400 box in the 1100×800 area at (100, 50): 100 + (1100 − 700) / 2 = 300,
        // 50 + (800 − 400) / 2 = 250.
        assertEquals(new java.awt.Point(300, 250), p);
        assertEquals(p, DesktopUtils.pointCenteredInBounds(700, 400, 100, 50, 1100, 800));
        // Lines are joined with "\n", and the trailing newline is dropped.
        assertEquals("a\nb", DesktopUtils.readAll(new BufferedReader(new java.io.StringReader("a\nb\n"))));
        assertTrue(DesktopUtils.isEmpty("  "));
        assertFalse(DesktopUtils.hasText(""));
    }
}
