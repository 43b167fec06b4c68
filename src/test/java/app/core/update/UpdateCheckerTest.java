package app.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.MainJavaFXApp;
import app.http.AppSettings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** "Check for update" against a local stand-in of the update server (127.0.0.1). */
class UpdateCheckerTest {

    private static HttpServer server;
    /**
     * Written by the test thread and read on the HTTP server's thread when a request comes in.
     */
    private static volatile String body;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 takes a free port. A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.json", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Points the checker at this local server for the whole class. It is cleared again in
        // stopServer().
        AppSettings.getInstance().setString("updateUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.json");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
        AppSettings.getInstance().setString("updateUrl", null);
    }

    private static Object[] check() throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        // The callback may run on another thread. The future hands its three values back, and a
        // missing callback fails after 10 s.
        new UpdateChecker((available, version, message) -> result.complete(new Object[] {available, version, message})).start();
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void newerVersionIsOfferedAndKept() throws Exception {
        body = "{\"version\":\"9.0.0.0.0\",\"message\":\"Get it\"}";
        Object[] result = check();
        assertTrue((Boolean) result[0]);
        assertEquals("9.0.0.0.0", result[1]);
        assertEquals("Get it", result[2]);

        // the quiet check at start keeps the offer
        UpdateManager.get().setAvailableUpdate(null, null);
        UpdateManager.get().init();
        long end = System.currentTimeMillis() + 10000;
        while (UpdateManager.get().getAvailableVersion() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("9.0.0.0.0", UpdateManager.get().getAvailableVersion());
    }

    @Test
    void sameOrOlderVersionIsNoUpdate() throws Exception {
        // A version equal to VERSION is no update. The test also expects "4.3.9.0.0" to count as
        // older.
        body = "{\"version\":\"" + MainJavaFXApp.VERSION + "\",\"message\":\"x\"}";
        assertFalse((Boolean) check()[0]);
        body = "{\"version\":\"4.3.9.0.0\",\"message\":\"x\"}";
        assertFalse((Boolean) check()[0]);
    }

    @Test
    void unreachableOrBrokenAnswerStillCallsBack() throws Exception {
        // An unparsable body must still reach the callback, with false and a null version.
        body = "not json";
        Object[] result = check();
        assertFalse((Boolean) result[0]);
        assertNull(result[1]);
    }
}
