package app.firewall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.actions.audio.events.DefaultVolumeEvent;
import app.actions.mouse.events.MouseClickEvent;
import app.actions.mouse.events.MouseLocationRequestEvent;
import app.actions.mouse.events.ResolutionEvent;
import app.buttons.processes.list.events.ProcessListEvent;
import app.buttons.processes.list.events.ProcessListRequestEvent;
import app.clipboard.actions.ActivateProcessAction;
import app.core.audio.AudioController;
import app.core.audio.events.IncVolumeEvent;
import app.core.audio.events.MuteAudioSourceEvent;
import app.core.audio.events.VolumeChangeEvent;
import app.core.flow.ResultSink;
import app.core.messages.AppClosingEvent;
import app.core.utilities.Pref;
import app.http.EventBus;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Drives ServicesComm through the services stand-in (stubs/services), which makes FIFOs of the
 * two pipe names in the working folder.
 */
class ServicesCommTest {
    /** The pipe names as ServicesComm has them (read pipe, write pipe); on Linux plain file names. */
    static final String[] PIPES = pipeNames();
    /**
     * The read pipe: ServicesComm reads what the helper writes here.
     */
    static final String TO_APP = PIPES[0];
    static final String FROM_APP = PIPES[1];
    static final String OUT = "{0.0.0.00000000}.{out-speakers}";

    /**
     * Request lines the helper prints, with the 9-character "request: " prefix cut off.
     */
    final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    Process helper;
    /**
     * Captured when the instance is built, so cleanUp can undo the profile change the pipe test
     * makes.
     */
    final int profileId = Pref.getInstance().getProfileId();

    @Subscribe
    public void onResolution(ResolutionEvent e) {
        events.add(e);
    }

    @Subscribe
    public void onProcesses(ProcessListEvent e) {
        events.add(e);
    }

    @Subscribe
    public void onFileInfo(FileInfo e) {
        events.add(e);
    }

    @AfterEach
    void cleanUp() {
        EventBus.getInstance().unregister(this);
        Pref.getInstance().setProfileId(profileId);
        if (helper != null) {
            helper.destroyForcibly();
        }
        // Deleting both names lets the next test start without them. stopsWhileThePipesCannotOpen
        // needs the mkdir of TO_APP to succeed.
        new File(TO_APP).delete();
        new File(FROM_APP).delete();
    }

    @Test
    @Timeout(120)
    void talksToTheHelperThroughItsPipes() throws Exception {
        EventBus.getInstance().register(this);
        // Started before the helper, it first opens plain files and must reconnect to the FIFOs.
        ServicesComm comm = new ServicesComm();
        comm.setDaemon(true);
        comm.start();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Runs the helper as a single source file. Merging stderr into stdout lets the one reader
        // thread drain everything the helper prints.
        helper = new ProcessBuilder(java, "stubs/services/Services.java", TO_APP, FROM_APP).redirectErrorStream(true).start();
        Thread out = new Thread(() -> new BufferedReader(new InputStreamReader(helper.getInputStream(), StandardCharsets.UTF_8))
                .lines().filter(l -> l.startsWith("request: ")).forEach(l -> requests.add(l.substring(9))));
        out.setDaemon(true);
        out.start();

        // connect: both list requests, answered with the defaults, volumes and the resolution
        assertEquals("listWindowsSourceOut", requests.poll(30, TimeUnit.SECONDS));
        assertEquals("listWindowsSourceIn", requests.poll(10, TimeUnit.SECONDS));
        ResolutionEvent res = next(ResolutionEvent.class);
        assertEquals(1920, res.getWidth());
        await(() -> OUT.equals(AudioController.getInstance().getDefaultOutputId()));
        await(() -> Double.valueOf(50).equals(AudioController.getInstance().getVolume(OUT)));

        // requests as ServicesComm formats them; the helper's answers reach AudioController
        EventBus bus = EventBus.getInstance();
        // The expected strings pin ServicesComm's request format character for character.
        bus.post(new MuteAudioSourceEvent(0, MuteAudioSourceEvent.MODE_TOGGLE, "MainAudioOutVolume"));
        expect("muteAudio:02" + OUT);
        await(() -> AudioController.getInstance().isMuted(OUT));
        bus.post(new IncVolumeEvent(0, -5, OUT));
        expect("incVolAudio:0-05" + OUT);
        await(() -> Double.valueOf(45).equals(AudioController.getInstance().getVolume(OUT)));
        bus.post(new VolumeChangeEvent(0, 7, OUT));
        expect("volAudio:0007" + OUT);
        bus.post(new DefaultVolumeEvent(1, 100));
        expect("volDefAudio:1100");
        bus.post(new MouseClickEvent(100, -7, 1, true));
        // x and y go out padded with '*' to six characters: 100 as "***100" and -7 as "****-7".
        expect("clickMouse:***100****-711");
        bus.post(new MouseLocationRequestEvent());
        expect("requestMouseLocation");
        ActivateProcessAction activate = new ActivateProcessAction();
        activate.setOption("kTC", "Editor");
        activate.setOption("kTi", "notes.txt");
        activate.execute(new ResultSink());
        expect("focusWindow:0|Editor|notes.txt");
        bus.post(new ProcessListRequestEvent());
        expect("listSystemProcesses");
        assertTrue(next(ProcessListEvent.class).getProcesses().length() > 0);
        bus.post(new FileDataRequestEvent(new File("pom.xml").getAbsolutePath()));
        expect("getFileData:" + new File("pom.xml").getAbsolutePath());
        assertTrue(next(FileInfo.class).getRawText().contains("\"exists\":true"));

        // a line from the helper: profile change
        OutputStream helperIn = helper.getOutputStream();
        // The expected effect is profile id 3. cleanUp restores the earlier id.
        helperIn.write("0001-3\n".getBytes(StandardCharsets.UTF_8));
        helperIn.flush();
        await(() -> Pref.getInstance().getProfileId() == 3);

        // stop: forceClose ends the helper; a closed read pipe ends ServicesComm
        try (RandomAccessFile wake = new RandomAccessFile(TO_APP, "rw")) {
            bus.post(new AppClosingEvent());
            expect("forceClose");
            assertTrue(helper.waitFor(10, TimeUnit.SECONDS));
            comm.readPipe.close();
            wake.write("x\n".getBytes(StandardCharsets.UTF_8));
            comm.join(10000);
            assertFalse(comm.isAlive());
            assertThrows(IOException.class, () -> comm.writePipe.write(0), "stopping closes the pipes");
        }
    }

    @Test
    @Timeout(60)
    void stopsWhileThePipesCannotOpen() throws Exception {
        // a folder of the read pipe's name never opens: each failed round must return to the run loop
        assertTrue(new File(TO_APP).mkdir());
        ServicesComm comm = new ServicesComm();
        comm.setDaemon(true);
        comm.start();
        // running is private. Clearing it is how the loop is told to stop.
        Field running = ServicesComm.class.getDeclaredField("running");
        running.setAccessible(true);
        ((AtomicBoolean) running.get(comm)).set(false);
        comm.join(15000);
        assertFalse(comm.isAlive(), "still retrying after it was stopped");
    }

    /** Reads the two pipe-name literals from the compiled ServicesComm's constant pool. */
    private static String[] pipeNames() {
        try (InputStream in = ServicesComm.class.getResourceAsStream("ServicesComm.class")) {
            // ISO-8859-1 turns each byte into one char, so string indexes equal byte offsets in
            // the class file.
            String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            String[] names = new String[2];
            String prefix = "\\\\\\\\.\\\\pipe\\\\";
            for (int at = text.indexOf(prefix); at >= 0; at = text.indexOf(prefix, at + 1)) {
                // a constant-pool string is preceded by its two-byte length
                String name = text.substring(at, at + (text.charAt(at - 2) << 8 | text.charAt(at - 1)));
                // The name ending "TPWrite" is the write pipe. Any other match lands at 0, and a
                // later match replaces an earlier one.
                names[name.endsWith("TPWrite") ? 1 : 0] = name;
            }
            return names;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void expect(String request) throws InterruptedException {
        assertEquals(request, requests.poll(10, TimeUnit.SECONDS));
    }

    /**
     * Waits up to 10 s for an event of the given type. Events of other types taken meanwhile are
     * dropped.
     */
    private <T> T next(Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object e = events.poll(100, TimeUnit.MILLISECONDS);
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        // Always fails, naming the type that never came. The return is never reached.
        assertNotNull(null, "no " + type.getSimpleName());
        return null;
    }

    /**
     * Polls every 50 ms and fails once 10 s have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(50);
        }
    }
}
