package app.clipboard.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.actions.windows.events.ActivateWindowEvent;
import app.core.flow.ResultSink;
import app.core.states.StateChange;
import app.core.values.ValueStore;
import app.gui.values.ValueRegistry;
import app.gui.values.model.ValueReference;
import app.http.EventBus;
import app.string.manipulation.TrimValueAction;

import com.google.common.eventbus.Subscribe;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Clipboard-to-Value, Trim and Activate steps on global ($val) and local ($local) Values, the
 * Value store's persistence and StateChange, and the Value-rename sync.
 */
@Timeout(30)
class ValueActionsTest {

    /** Collects what is posted on the bus. */
    public static class Collector {
        final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onWindow(ActivateWindowEvent e) {
            events.add(e);
        }

        @Subscribe
        public void onState(StateChange e) {
            events.add(e);
        }
    }

    /**
     * A fresh id per call keeps each test away from Values that other tests or earlier runs left
     * in the shared store.
     */
    private static String newId() {
        return "t" + System.nanoTime();
    }

    @Test
    void clipboardToGlobalAndLocalValue() {
        // The JavaFX clipboard may only be used on the JavaFX thread, so the content is set
        // through the FX helper.
        FxTestSupport.run(() -> {
            ClipboardContent c = new ClipboardContent();
            c.putString(" clip ");
            Clipboard.getSystemClipboard().setContent(c);
        });
        String id = newId();
        ClipboardToValueAction action = new ClipboardToValueAction();
        action.setTargetValue(new ValueReference(id, "g", "", ""));
        action.execute(new ResultSink());
        // The surrounding spaces are kept, which shows that this step copies the text as it is and
        // does not trim it.
        assertEquals(" clip ", ValueStore.getInstance().get(id).getValue());

        // A "$local{...}" id sends the value to the sink's local values instead of the global
        // store.
        action.setTargetValue(new ValueReference("$local{c}", "c", "", ""));
        ResultSink sink = new ResultSink();
        action.execute(sink);
        assertEquals(" clip ", sink.getLocalValue("$local{c}"));
    }

    @Test
    void copyFileAndImageToClipboardOrLogMissingFile() throws Exception {
        File file = Files.createTempFile("copy", ".png").toFile();
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        CopyFileToClipboardAction copyFile = new CopyFileToClipboardAction();
        copyFile.setOption("KEY_IP", file.getAbsolutePath());
        copyFile.execute(new ResultSink());
        // The file step puts a file list on the system clipboard, so it is read back through AWT
        // as a list.
        assertEquals(List.of(file), Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.javaFileListFlavor));

        // Clearing first means that hasImage below can only be true if the image step put the
        // image there.
        FxTestSupport.run(() -> Clipboard.getSystemClipboard().clear());
        CopyImageToClipboardAction copyImage = new CopyImageToClipboardAction();
        // The token is set before its Value exists, so it must be resolved when the step runs, not
        // when it is set.
        copyImage.setFilePath("$val{imgPath}");
        ValueStore.getInstance().set("imgPath", file.getAbsolutePath());
        copyImage.execute(new ResultSink());
        assertTrue(FxTestSupport.call(() -> Clipboard.getSystemClipboard().hasImage()));
        // A .png that holds text cannot be decoded; the step must give up within the timeout, with
        // a null sink, and without throwing.
        copyImage.setFilePath(Files.writeString(Files.createTempFile("copy", ".png"), "text").toString());
        assertTimeoutPreemptively(Duration.ofSeconds(9), () -> copyImage.execute(null));

        String log = captureOut(() -> {
            copyFile.setOption("KEY_IP", file.getAbsolutePath() + ".missing");
            copyFile.execute(new ResultSink());
            // A trim step with no target must only log the message below and not throw.
            new TrimValueAction().execute(new ResultSink());
        });
        assertTrue(log.contains("File does not exist. Cannot copy file to the clipboard."));
        assertTrue(log.contains("destination Value cannot be referenced (02)"));
    }

    /**
     * Restores System.out even if the runnable throws; the result holds only what was printed
     * while it ran.
     */
    private static String captureOut(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    void trimGlobalAndLocalValue() {
        String id = newId();
        ValueStore.getInstance().set(id, "  a b  ");
        TrimValueAction trim = new TrimValueAction();
        trim.setTargetValue(new ValueReference(id, "g", "", ""));
        // A null sink is enough when the target is a global Value.
        trim.execute(null);
        assertEquals("a b", ValueStore.getInstance().get(id).getValue());

        trim.setTargetValue(new ValueReference("$local{t}", "t", "", ""));
        ResultSink sink = new ResultSink();
        // Trimming a local Value that was never set must not throw.
        trim.execute(sink); // not yet set
        sink.setLocalValue("$local{t}", "\tx ");
        // Tabs are trimmed as well: "\tx " becomes "x".
        trim.execute(sink);
        assertEquals("x", sink.getLocalValue("$local{t}"));
    }

    @Test
    void storePersistsAndPostsStateChange() {
        Collector collector = new Collector();
        EventBus.getInstance().register(collector);
        try {
            String id = newId();
            ValueStore.getInstance().set(id, "v1");
            // Setting the same value a second time must post no second StateChange; exactly one is
            // expected below.
            ValueStore.getInstance().set(id, "v1");
            // load() must read the persisted "v1" back, and it must not post a change for this id.
            ValueStore.getInstance().load();
            assertEquals("v1", ValueStore.getInstance().get(id).getValue());
            // The bus is shared, so only changes for this test's id are counted.
            List<StateChange> changes = collector.events.stream().filter(e -> e instanceof StateChange)
                    .map(e -> (StateChange) e).filter(e -> e.getStateId().equals(id)).toList();
            assertEquals(1, changes.size());
            assertEquals("v1", changes.get(0).getValue());
        } finally {
            EventBus.getInstance().unregister(collector);
        }
    }

    @Test
    void syncValueFromStoreWritesRenameBack() {
        // An empty id lets the registry assign one, and the test uses that id from the returned
        // reference.
        ValueReference stored = ValueRegistry.getInstance().add(new ValueReference("", "New name", "grp", "d"));
        ValueRegistry.getInstance().load();
        TrimValueAction trim = new TrimValueAction();
        trim.setTargetValue(new ValueReference(stored.getId(), "Old name", "", ""));
        // The reference is looked up by id, and its stale name and group are replaced by the
        // registry's.
        trim.syncValueFromStore();
        assertEquals("New name", trim.getTargetValue().getName());
        assertEquals("grp", trim.getTargetValue().getGroup());

        ClipboardToValueAction clip = new ClipboardToValueAction();
        clip.setTargetValue(new ValueReference(stored.getId(), "Old name", "", ""));
        clip.syncValueFromStore();
        assertEquals("New name", clip.getTargetValue().getName());
    }

    @Test
    void activatePostsResolvedTokensAndLogsBlankOnes() {
        Collector collector = new Collector();
        EventBus.getInstance().register(collector);
        String log;
        try {
            ValueStore.getInstance().set("proc", "editor");
            ActivateProcessAction action = new ActivateProcessAction();
            // The process token is resolved from the store ("editor") when the step runs.
            action.setProcessToken("$val{proc}");
            action.setOption("kTi", "Doc");
            action.setOption("kO", 2);
            action.execute(new ResultSink());
            List<Object> posted = collector.events.stream().filter(e -> e instanceof ActivateWindowEvent).toList();
            assertEquals(1, posted.size());
            // Worked example: the window id joins option kO, the process and option kTi with the
            // record separator character, giving 2, editor, Doc.
            assertEquals("2\u001eeditor\u001eDoc", ((ActivateWindowEvent) posted.get(0)).getWindowId());

            log = captureOut(() -> {
                // An unset local Value and a blank title leave no usable tokens, so the step only
                // logs.
                action.setProcessToken("$local{none}");
                action.setOption("kTi", " ");
                action.execute(null);
            });
        } finally {
            EventBus.getInstance().unregister(collector);
        }
        // Still one event, so the blank attempt posted nothing.
        assertEquals(1, collector.events.stream().filter(e -> e instanceof ActivateWindowEvent).count());
        assertTrue(log.contains("Cannot activate a Window with an empty tokens."));
    }

    @Test
    void describeAndValueUsers() {
        ValueStore.getInstance().set("descPath", "/tmp/pic.png");
        CopyImageToClipboardAction copyImage = new CopyImageToClipboardAction();
        copyImage.setFilePath("$val{descPath}");
        // The description shows the path after resolving the $val token.
        assertEquals("(Copy image to clipboard) /tmp/pic.png", copyImage.getDescription());
        assertEquals("Clipboard to Value", new ClipboardToValueAction().getDescription());

        ValueReference target = new ValueReference("Value_1", "One", "", "");
        ClipboardToValueAction clip = new ClipboardToValueAction();
        TrimValueAction trim = new TrimValueAction();
        // A step with no target matches no Value.
        assertFalse(clip.matchesValue(target));
        assertNull(trim.getTargetValue());
        // Matching by id ignores case: "value_1" matches "Value_1".
        clip.setTargetValue(new ValueReference("value_1", "One", "", ""));
        trim.setTargetValue(new ValueReference("value_1", "One", "", ""));
        assertTrue(clip.matchesValue(target));
        assertTrue(trim.matchesValue(target));
        assertFalse(trim.matchesValue(new ValueReference("value_2", "Two", "", "")));
        assertEquals("value_1", clip.getTargetValue().getId());

        // a broken reference reads as no target but still counts as a user of every Value
        trim.setOption("kSd", "{broken");
        assertNull(trim.getTargetValue());
        assertTrue(trim.matchesValue(target));
    }
}
