package app.core.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.common.AppDirectories;
import app.core.connection.SecureConnection;
import app.core.connection.events.UnsecureCommunicationEvent;
import app.core.connection.events.VersionPopupEvent;
import app.core.connection.multi.ConnectedDevice;
import app.core.connection.multi.ConnectionManager;
import app.core.connection.multi.events.HandshakeFinishedMsg;
import app.core.data.actions.ButtonAction;
import app.core.editor.actions.Action;
import app.core.engine.runtime.ExecutionManagerTest.Rec;
import app.core.flow.ResultSink;
import app.core.messages.NeedMobileUpdateMsg;
import app.core.messages.RestoreStageMsg;
import app.core.model.DeepLink;
import app.core.model.GridPosition;
import app.core.model.Page;
import app.core.model.Profile;
import app.core.notifications.Notification;
import app.core.notifications.NotificationCenter;
import app.core.notifications.NotificationOption;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.http.AppSettings;
import app.http.EventBus;
import app.model.events.EventRun;
import app.plugins.event.PluginEvent;
import app.plugins.event.PluginRegistry;
import app.screens.events.GlobalEvents;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The device link through the real socket server on 127.0.0.1. */
class SocketServerTest {

    static SocketServer server;
    static int port;
    /**
     * Unbounded, and filled with every event posted while the listener is registered. reset()
     * empties it around each test.
     */
    static final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    static final Object listener = new Object() {
        // Subscribing to Object makes the Guava EventBus deliver every posted event, whatever its
        // type.
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    };

    /** A minimal device speaking the line protocol. */
    static class Dev implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Dev() throws Exception {
            socket = new Socket("127.0.0.1", port);
            // With a 5 s read timeout, a missing reply fails the test instead of hanging it.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Autoflush is on, so each println reaches the server at once. The protocol is one
            // JSON object per line.
            out = new PrintWriter(socket.getOutputStream(), true);
        }

        JSONObject pair(String name, String code, int version) throws Exception {
            out.println(new JSONObject().put("type", "pair").put("name", name).put("code", code).put("version", version));
            return read();
        }

        JSONObject read() throws Exception {
            return new JSONObject(in.readLine());
        }

        /** Reads up to the wanted message, noting the ids of the pages received. */
        final Set<String> pages = new HashSet<>();
        /**
         * Consumes and discards messages until one matches, recording the id of every page it
         * passes on the way.
         */
        JSONObject readUntil(Predicate<JSONObject> wanted) throws Exception {
            JSONObject m;
            do {
                m = read();
                if (m.optJSONObject("page") != null) {
                    pages.add(m.getJSONObject("page").getString("id"));
                }
            } while (!wanted.test(m));
            return m;
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 picks a free port, which is released before the server takes it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The server takes its port from this preference, so it must be set before the server is
        // created and started.
        Pref.getInstance().setString("port", "" + port);
        server = new SocketServer();
        server.start();
        EventBus.get().register(listener);
    }

    @AfterAll
    static void stop() {
        EventBus.get().unregister(listener);
        server.close();
        // Setting null drops the override so later code sees the default port again.
        Pref.getInstance().setString("port", null);
    }

    /**
     * Runs before and after each test, so secure mode starts off and no events from another test
     * are left waiting.
     */
    @BeforeEach
    @AfterEach
    void reset() {
        AppSettings.getInstance().setString("secureConnection", null);
        events.clear();
    }

    @SuppressWarnings("unchecked")
    static <T> T awaitEvent(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        Object event;
        // Waits only for the time left until the shared deadline. Events of other types are
        // discarded along the way.
        while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (type.isInstance(event)) {
                return (T) event;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 s, then asserts once more so a late change is still seen.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static ConnectedDevice device(String name) {
        for (ConnectedDevice d : ConnectionManager.get().getDevices()) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    @Test
    void devicePairsAndLeaves() throws Exception {
        try (Dev dev = new Dev()) {
            assertEquals("paired", dev.pair("Phone A", "1234", 404001).getString("type"));
            awaitEvent(HandshakeFinishedMsg.class);
            ConnectedDevice device = device("Phone A");
            assertNotNull(device);
            assertEquals(3, device.getState());
            assertTrue(device.isConnected());
            assertFalse(ConnectionManager.get().isLocked());
        }
        // The device is removed after the socket closes, not at once, so the test waits for it.
        awaitTrue(() -> device("Phone A") == null);
    }

    @Test
    void secureConnectionBlocksUnknownCodeUntilAllowed() throws Exception {
        AppSettings.getInstance().setString("secureConnection", "true");
        String code = "c" + System.nanoTime();
        try (Dev dev = new Dev()) {
            assertEquals("blocked", dev.pair("Phone B", code, 404001).getString("type"));
            // readLine() returns null at the end of the stream, which shows the server closed the
            // connection.
            assertEquals(null, dev.in.readLine());   // the program closes the connection
        }
        UnsecureCommunicationEvent blocked = awaitEvent(UnsecureCommunicationEvent.class);
        assertEquals(code, blocked.getCode());
        assertEquals("Phone B", blocked.getDeviceName());
        awaitTrue(() -> device("Phone B") == null);

        // the notification's "Allow" option, as MainStage builds it
        Notification notification = new Notification();
        NotificationOption allow = new NotificationOption().setId("1").setLabel("Allow").setTimeout(60)
                .setSecureCode(blocked.getCode(), blocked.getDeviceName()).setPrimary(true);
        notification.setOptions(allow.build());
        NotificationCenter.get().add(notification);
        // Running the option is what stores the pair. The next pairing with the same name and code
        // succeeds.
        NotificationCenter.get().runOption(notification, allow);

        try (Dev dev = new Dev()) {
            assertEquals("paired", dev.pair("Phone B", code, 404001).getString("type"));
        }
        try (Dev dev = new Dev()) {
            // The same code under another device name is still blocked.
            assertEquals("blocked", dev.pair("Phone C", code, 404001).getString("type"));
        }
        assertTrue(SecureConnection.isAllowed("Phone B", code));
    }

    @Test
    void oldDeviceLocksEditingWhileConnected() throws Exception {
        try (Dev dev = new Dev()) {
            // A device with version 1 makes the server post NeedMobileUpdateMsg and lock editing
            // while it is connected.
            assertEquals("paired", dev.pair("Old Phone", "9", 1).getString("type"));
            assertEquals("Old Phone", awaitEvent(NeedMobileUpdateMsg.class).getDevice().getName());
            awaitEvent(VersionPopupEvent.class);
            assertTrue(ConnectionManager.get().isLocked());
        }
        // Disconnecting posts a second VersionPopupEvent and releases the lock.
        awaitEvent(VersionPopupEvent.class);
        assertFalse(ConnectionManager.get().isLocked());
    }

    /** Records each run: its name, thread and sink. */
    public static class Recording extends Action {
        /**
         * Each entry holds the tag, the name of the running thread and the sink that was passed
         * in.
         */
        static final BlockingQueue<Object[]> runs = new LinkedBlockingQueue<>();
        String tag = "";

        public Recording() {
        }

        Recording(String tag) {
            this.tag = tag;
        }

        @Override
        public void execute(ResultSink sink) {
            runs.add(new Object[] {tag, Thread.currentThread().getName(), sink});
        }
    }

    @Test
    void pressRunsPrimaryActionsInOrderAndPagesAndImagesReachTheDevice() throws Exception {
        Page page = PageManager.get().getFirstPage();
        Profile button = new Profile();
        button.setPrimaryActions(List.of(ButtonAction.of(new Recording("first")), ButtonAction.of(new Recording("second"))));
        button.setImageName("b.png");   // no such file: only the action image "ia_b.png" is sent
        File image = new File(AppDirectories.getImagesDirectory(), "ia_b.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[] {1, 2, 3, 4});
        page.setButton(1, 0, button);
        Recording.runs.clear();
        String press = new JSONObject().put("type", "press").put("page", page.getId()).put("x", 1).put("y", 0).toString();
        try (Dev dev = new Dev()) {
            // Sent before pairing. The 300 ms poll below confirms it ran nothing.
            dev.out.println(press);   // not paired yet: ignored
            assertEquals("paired", dev.pair("Phone D", "5", 404001).getString("type"));
            // every page and its button images follow "paired"
            JSONObject imageMessage = dev.readUntil(m -> m.optString("name").equals("ia_b.png"));
            assertEquals(page.getId(), imageMessage.getString("page"));
            assertTrue(imageMessage.getBoolean("action"));
            assertEquals(Base64.getEncoder().encodeToString(new byte[] {1, 2, 3, 4}), imageMessage.getString("data"));
            awaitEvent(HandshakeFinishedMsg.class);
            assertEquals(null, Recording.runs.poll(300, TimeUnit.MILLISECONDS));

            dev.out.println(press);
            Object[] first = Recording.runs.poll(5, TimeUnit.SECONDS);
            Object[] second = Recording.runs.poll(5, TimeUnit.SECONDS);
            assertEquals("first", first[0]);
            assertEquals("second", second[0]);
            // Actions run on a thread named "Press…", not on the test thread.
            assertTrue(((String) first[1]).startsWith("Press"));
            assertNotNull(first[2]);
            // Both actions of one press receive the same sink object.
            assertTrue(first[2] == second[2]);
            dev.out.println(press);
            assertFalse(Recording.runs.poll(5, TimeUnit.SECONDS)[2] == first[2]);   // a fresh sink per press
            // Drains the second action of the third press.
            Recording.runs.poll(5, TimeUnit.SECONDS);

            ConnectionManager.getInstance().refreshPage(page.getId());
            // refreshPage resends the page, and the test waits for it to arrive.
            dev.readUntil(m -> m.optJSONObject("page") != null && m.getJSONObject("page").getString("id").equals(page.getId()));
            // By now the device must have received every page the manager holds.
            assertEquals(PageManager.get().getPages().stream().map(Page::getId).collect(java.util.stream.Collectors.toSet()), dev.pages);
        } finally {
            // Clears the button and deletes the image so the shared first page is left as it was
            // found.
            page.setButton(1, 0, null);
            image.delete();
        }
    }

    @Test
    void pairedDeviceLinkIsPostedAsDeepLink() throws Exception {
        String pageId = PageManager.get().getFirstPage().getId();
        JSONObject link = new JSONObject().put("type", "link").put("link", 1001).put("page", pageId);
        try (Dev dev = new Dev()) {
            // Posted before pairing and ignored. The first DeepLink awaited must therefore carry
            // 1002, not 1001.
            dev.out.println(link);   // not paired yet: ignored
            dev.pair("Phone E", "6", 404001);
            // put() changes the same object, so this line carries link 1002 with x = 2 and y = 1.
            dev.out.println(link.put("link", 1002).put("x", 2).put("y", 1));
            DeepLink posted = awaitEvent(DeepLink.class);
            assertEquals(1002, posted.getType());
            assertEquals(pageId, posted.getPageId());
            assertEquals(new GridPosition(2, 1), posted.getButtonLocation());
        }
    }

    @Test
    void restoreRequestIsAnsweredAndPosted() throws Exception {
        try (Dev second = new Dev()) {
            // A restore request is answered without pairing and leaves no device registered.
            second.out.println("{\"type\":\"restore\"}");
            assertEquals("restored", second.read().getString("type"));
            awaitEvent(RestoreStageMsg.class);
            assertTrue(ConnectionManager.get().getDevices().isEmpty());
        }
    }

    /** Installs plugin "sock.plugin", puts a run on the event and connects it as that plugin. */
    static int runId;

    static Dev plugin(Path dir, PluginEvent event) throws Exception {
        // Declares the plugin id and one state, "sock.mode", whose default is "idle".
        Files.writeString(dir.resolve("plugin.json"), "{\"id\":\"sock.plugin\",\"states\":[{\"id\":\"sock.mode\",\"default\":\"idle\"}]}");
        PluginRegistry.getInstance().register(dir.toFile());
        GlobalEvents.init();
        Rec.LOG.clear();
        runId = GlobalEvents.newId();
        GlobalEvents.put(new EventRun(runId, "plugin run", "Ev", event,
                new ArrayList<Action>(List.of(new Rec("fired"))), new ArrayList<Action>(), 0, -1));
        Dev dev = new Dev();
        dev.out.println("{\"type\":\"plugin\",\"id\":\"sock.plugin\"}");
        // The server accepts the connection as that plugin only because the plugin was registered
        // above.
        assertEquals("registered", dev.read().getString("type"));
        return dev;
    }

    static List<String> sent(Dev dev, String... lines) throws Exception {
        for (String line : lines) {
            dev.out.println(line);
        }
        // Waits for a first entry, then 200 ms more so any extra run would also show up in the
        // log.
        awaitTrue(() -> !Rec.LOG.isEmpty());
        Thread.sleep(200);
        // The run is removed so later tests do not fire it.
        GlobalEvents.remove(runId);
        // Returns the shared log itself, not a copy.
        return Rec.LOG;
    }

    @Test
    void pluginEventFiresItsRunsAndUnknownPluginIsRefused(@TempDir Path dir) throws Exception {
        try (Dev unknown = new Dev()) {
            unknown.out.println("{\"type\":\"plugin\",\"id\":\"nobody\"}");
            // An id that no registered plugin has is answered "refused".
            assertEquals("refused", unknown.read().getString("type"));
        }
        PluginEvent ping = new PluginEvent();
        ping.setEventId("sock.ping");
        try (Dev dev = plugin(dir, ping)) {
            // "sock.other" matches no run, so exactly one "fired" comes from "sock.ping".
            assertEquals(List.of("fired"), sent(dev, "{\"type\":\"event\",\"id\":\"sock.other\"}", "{\"type\":\"event\",\"id\":\"sock.ping\"}"));
        }
    }

    @Test
    void pluginStateFiresTheRunWhoseCompareRuleMatches(@TempDir Path dir) throws Exception {
        PluginEvent mode = new PluginEvent();
        mode.setValueStateId("sock.mode");
        mode.setCompareType("text");
        mode.setCompareOption(12);   // contains
        mode.setValue("live");
        try (Dev dev = plugin(dir, mode)) {
            // "away" does not contain "live" and fires nothing. "going live" does and fires once.
            assertEquals(List.of("fired"), sent(dev, "{\"type\":\"state\",\"id\":\"sock.mode\",\"value\":\"away\"}",
                    "{\"type\":\"state\",\"id\":\"sock.mode\",\"value\":\"going live\"}"));
        }
    }
}
