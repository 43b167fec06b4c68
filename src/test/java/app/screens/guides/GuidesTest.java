package app.screens.guides;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import javafx.scene.control.Hyperlink;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * The Guides tab: a clicked guide link goes to DesktopUtils.openUrl, seen by its log line when
 * the system opener is missing (with one present the test would start a browser, so it skips).
 */
class GuidesTest {

    @Test
    void clickedLinkOpensItsUrl() throws Exception {
        // Every PATH entry is checked for xdg-open, and a single hit skips the test.
        Assumptions.assumeTrue(System.getProperty("os.name").contains("Linux") && List.of(System.getenv("PATH")
                .split(File.pathSeparator)).stream().noneMatch(dir -> new File(dir, "xdg-open").exists()));
        List<Hyperlink> links = FxTestSupport.call(() -> new GuidesScreen().getChildren().stream()
                .filter(n -> n instanceof Hyperlink).map(n -> (Hyperlink) n).toList());
        // One link per guide. Link 1 is matched to GUIDES.get(1), so the links keep the order of
        // GUIDES.
        assertEquals(GuidesScreen.GUIDES.size(), links.size());
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        String expected = "Could not open " + GuidesScreen.GUIDES.get(1).url();
        try {
            FxTestSupport.run(links.get(1)::fire);
            // The log line can come after fire returns, so this polls for at most about 5 s.
            for (int i = 0; i < 100 && !captured.toString().contains(expected); i++) {
                Thread.sleep(50);
            }
        } finally {
            // System.out is put back before the assertion, so a failure does not leave output
            // captured.
            System.setOut(out);
        }
        assertTrue(captured.toString().contains(expected));
    }
}
