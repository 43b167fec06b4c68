package app.action.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.FxTestSupport;
import app.clipboard.actions.ActivateProcessAction;
import app.core.base.grid.ExtraOptions;
import app.core.data.actions.ButtonAction;
import app.core.editor.actions.ActionCatalog;
import app.core.flow.ResultSink;
import app.core.values.ResultKey;
import app.core.values.ValueStore;
import app.http.HttpUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The four HTTP steps against a local server: results and failure codes in the ResultSink, and
 * saving/loading of the steps.
 */
@Timeout(30)
class HttpActionsTest {

    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the chosen port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath();
            // The path decides the status: /fail gives 500, /missing gives 404, anything else
            // gives 200 with an echo of the method, the body and the X-Test header. A missing
            // header echoes as X=null.
            int code = path.equals("/fail") ? 500 : path.equals("/missing") ? 404 : 200;
            String reply = code == 500 ? "boom" : code == 404 ? "nope"
                    : ex.getRequestMethod() + " " + body + " X=" + ex.getRequestHeaders().getFirst("X-Test");
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // Sending the exact length lets the client read the whole reply body.
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        // The longer context wins for /lines. Length 0 sends a chunked reply, and the pause
        // between chunks makes the two lines arrive separately.
        server.createContext("/lines", ex -> { // two lines in two chunks
            ex.sendResponseHeaders(200, 0);
            try (OutputStream os = ex.getResponseBody()) {
                os.write("a\n".getBytes());
                os.flush();
                app.http.DesktopUtils.sleep(300);
                os.write("b".getBytes());
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void getResolvesLocalTokenAndStoresResultOrError() {
        HttpGetAction get = new HttpGetAction();
        // $local{p} is replaced from the sink's local value, so the request path becomes /echo.
        get.setUrl(base + "/$local{p}");
        ResultSink sink = new ResultSink();
        sink.setLocalValue("$local{p}", "echo");
        get.execute(sink);
        assertEquals("200", sink.getValue(ResultKey.GET_CODE.key));
        // The echo starts with the method; the body is empty for GET.
        assertTrue(sink.getValue(ResultKey.GET_RESULT.key).startsWith("GET "));

        get.setUrl(base + "/fail");
        ResultSink failed = new ResultSink();
        get.execute(failed);
        assertEquals("500", failed.getValue(ResultKey.GET_CODE.key));
        // On failure the status goes under the code key and the server's body under the error key.
        assertEquals("boom", failed.getValue(ResultKey.GET_ERROR.key));
    }

    @Test
    void postWithUnsetHeaderKeysSendsBodyAndGlobalHeader() {
        // The global value hv feeds the $val{hv} header value, so the echo shows X=42.
        ValueStore.getInstance().set("hv", "42");
        HttpPostAction post = new HttpPostAction();
        post.setUrl(base + "/echo");
        post.setData("{\"a\":1}");
        post.setCustomHeaderDescOne("X-Test");
        post.setCustomHeaderValueOne("$val{hv}");
        ResultSink sink = new ResultSink();
        post.execute(sink);
        assertEquals("200", sink.getValue(ResultKey.POST_CODE.key));
        assertEquals("POST {\"a\":1} X=42", sink.getValue(ResultKey.POST_RESULT.key));

        post.setUrl(base + "/fail");
        ResultSink failed = new ResultSink();
        post.execute(failed);
        assertEquals("500", failed.getValue(ResultKey.POST_CODE.key));
        // The POST error is expected with a trailing newline, unlike the GET error "boom".
        assertEquals("boom\n", failed.getValue(ResultKey.POST_ERROR.key));
    }

    @Test
    void patchAndDeleteResultsAndFailureCodes() throws Exception {
        HttpPatchAction patch = new HttpPatchAction();
        patch.setUrl(base + "/echo");
        patch.setData("x");
        ResultSink sink = new ResultSink();
        patch.execute(sink);
        assertEquals("200", sink.getValue(ResultKey.PATCH_CODE.key));
        assertEquals("PATCH x X=null", sink.getValue(ResultKey.PATCH_RESULT.key));

        int closedPort;
        // Binding and then closing a socket gives a port that is most likely unused, so the
        // request cannot connect.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        patch.setUrl("http://127.0.0.1:" + closedPort + "/x");
        ResultSink io = new ResultSink();
        patch.execute(io);
        // A connection failure stores code 9002 and the text "IO Error" instead of an HTTP status.
        assertEquals("9002", io.getValue(ResultKey.PATCH_CODE.key));
        assertEquals("IO Error", io.getValue(ResultKey.PATCH_ERROR.key));

        HttpDeleteAction delete = new HttpDeleteAction();
        delete.setUrl(base + "/echo");
        ResultSink ok = new ResultSink();
        delete.execute(ok);
        assertEquals("200", ok.getValue(ResultKey.DELETE_CODE.key));
        // Two spaces: no body was sent and no X-Test header was set.
        assertEquals("DELETE  X=null", ok.getValue(ResultKey.DELETE_RESULT.key));

        delete.setUrl(base + "/mis%73ing"); // an escape in the URL is sent once
        ResultSink missing = new ResultSink();
        delete.execute(missing);
        assertEquals("404", missing.getValue(ResultKey.DELETE_CODE.key));
        assertEquals("nope", missing.getValue(ResultKey.DELETE_ERROR.key));
    }

    @Test
    void httpUtilPutAndQuickCalls() {
        ResultSink sink = new ResultSink();
        // The reply is both returned and stored under the PUT keys; on failure "Error" is returned
        // and the server's body is stored as the error.
        assertEquals("PUT b X=1", HttpUtil.sendPut(base + "/echo", "", "", "b", "X-Test", "1", "", "", "", "", sink));
        assertEquals("200", sink.getValue(ResultKey.PUT_CODE.key));
        assertEquals("PUT b X=1", sink.getValue(ResultKey.PUT_RESULT.key));
        ResultSink failed = new ResultSink();
        assertEquals("Error", HttpUtil.sendPut(base + "/fail", "", "", "b", "", "", "", "", "", "", failed));
        assertEquals("boom", failed.getValue(ResultKey.PUT_ERROR.key));

        assertEquals("GET  X=null", HttpUtil.fetchText(base + "/echo"));
        assertEquals("Error", HttpUtil.fetchText(base + "/missing"));
        assertEquals("GET  X=null", HttpUtil.fetchQuick(base + "/echo"));
        assertEquals("POST p X=null", HttpUtil.sendPostBody(base + "/echo", "p"));
        // sendPostBody reports a failure as "Error 001" rather than the server's body.
        assertEquals("Error 001", HttpUtil.sendPostBody(base + "/fail", "p"));
        assertEquals("PUT q X=null", HttpUtil.sendPutBody(base + "/echo", "q"));
        // Lines from separate chunks are joined with the platform line separator, with no trailing
        // separator.
        assertEquals("a" + System.lineSeparator() + "b", HttpUtil.fetchText(base + "/lines"));

        // the optional header keys may be null
        assertEquals("POST p X=null", HttpUtil.sendPost(base + "/echo", "", "", "p", null, null, null, null, null, null, null));
        assertEquals("PUT p X=null", HttpUtil.sendPut(base + "/echo", "", "", "p", null, null, null, null, null, null, null));
        assertEquals("PATCH p X=null", HttpUtil.sendPatch(base + "/echo", "", "", "p", null, null, null, null, null, null, null));
        assertEquals("DELETE p X=null", HttpUtil.sendDelete(base + "/echo", "", "", "p", null, null, null, null, null, null, null));
    }

    @Test
    void jsonRoundTrip() {
        HttpPostAction post = new HttpPostAction();
        post.setUrl("http://127.0.0.1/a");
        post.setAuthHeader("Bearer t");
        post.setContentType("application/json");
        post.setData("{}");
        post.setCustomHeaderDescThree("X-Three");
        post.setCustomHeaderValueThree("3");
        post.setEnabled(false);
        HttpPostAction loaded = new HttpPostAction();
        loaded.fromJson(post.toJsonString());
        // similar() compares JSON content regardless of key order, so every field set above must
        // survive the round trip.
        assertTrue(post.toJson().similar(loaded.toJson()));
        assertFalse(loaded.isEnabled());
        assertEquals("HTTP_POST_ACTION", loaded.toJson().getString("KEY_TYPE"));

        HttpGetAction get = new HttpGetAction();
        get.setUrl("http://127.0.0.1/g");
        HttpGetAction getLoaded = new HttpGetAction();
        getLoaded.fromJson(get.toJsonString());
        assertEquals("http://127.0.0.1/g", getLoaded.getUrl());

        // options-based actions keep their options, including ints, through JSON
        ActivateProcessAction act = new ActivateProcessAction();
        act.setProcessToken("editor");
        act.setOption("kO", 2);
        ActivateProcessAction actLoaded = new ActivateProcessAction();
        actLoaded.fromJson(act.toJsonString());
        // The process token comes back as the option kTC.
        assertEquals("editor", actLoaded.getOption("kTC"));
        // The int option must load back as the int 2.
        assertEquals(2, (int) actLoaded.getOption("kO"));
        assertEquals("WIN_ACTIVATE_WINDOW", act.toJson().getString("KEY_TYPE"));
    }

    @Test
    void paneShowsTitleAndInfoBoxWithUncutNamesInANarrowRow() {
        HttpPostAction post = new HttpPostAction();
        post.setUrl("http://127.0.0.1/p");
        post.setAuthHeader("Bearer secret");
        post.setContentType("application/json");
        post.setData("x".repeat(300));
        post.setCustomHeaderDescOne("X-Test");
        post.setCustomHeaderValueOne("v1");
        FxTestSupport.run(() -> {
            // the button editor's row: enabled box, title, then the step's own view
            HBox row = (HBox) new ExtraOptions().buildRow(post, 0, null, null, null, false);
            Pane view = (Pane) row.getChildren().get(2);
            List<Label> labels = row.lookupAll(".label").stream().map(n -> (Label) n).collect(Collectors.toList());
            List<String> texts = labels.stream().map(Label::getText).collect(Collectors.toList());
            // The title text is expected as both of the first two labels.
            assertEquals(List.of("HTTP Post", "HTTP Post"), texts.subList(0, 2));
            assertTrue(texts.containsAll(List.of("URL:", "http://127.0.0.1/p", "<hidden for security>",
                    "application/json", "X-Test", "v1")), texts.toString());
            // The auth header shows only as the hidden placeholder, so no label may contain its
            // value.
            assertFalse(texts.stream().anyMatch(t -> t.contains("secret")));

            // in a row narrower than the wrapped data, the titles and the row names keep their text
            new Scene(row, 450, 300);
            row.applyCss();
            row.layout();
            for (Label l : labels) {
                // Only bold titles and labels placed directly in the view or the row are checked;
                // other labels, such as the wrapped data, may shrink.
                if (l.getStyle().contains("bold") || l.getParent() == view || l.getParent() == row) {
                    // Half a pixel of slack allows for rounding during layout.
                    assertTrue(l.getWidth() >= l.prefWidth(-1) - 0.5, l.getText() + " cut to " + l.getWidth());
                }
            }
        });
    }

    /** The open HTTP editor's fields, after typing the given texts into the first ones. */
    private static Node editor(String... texts) {
        // The editor is found by its window type, which is AddHttpGetActionStage for the Post step
        // as well.
        Node root = Window.getWindows().stream().filter(w -> w instanceof AddHttpGetActionStage)
                .findFirst().orElseThrow().getScene().getRoot();
        List<Node> fields = List.copyOf(root.lookupAll(".text-input"));
        // Exactly ten text inputs are expected, and the texts fill them in lookup order, so field
        // order matters.
        assertEquals(10, fields.size());
        for (int i = 0; i < texts.length; i++) {
            ((TextInputControl) fields.get(i)).setText(texts[i]);
        }
        return root;
    }

    private static void press(Node root, boolean ok) {
        // OK is the default button and Cancel is the other one; the first match is fired.
        root.lookupAll(".button").stream().map(n -> (Button) n).filter(b -> b.isDefaultButton() == ok)
                .findFirst().orElseThrow().fire();
    }

    @Test
    void editorOpensOnAddAndDoubleClickOkWritesAndRefreshesCancelKeeps() {
        FxTestSupport.run(() -> {
            ExtraOptions list = new ExtraOptions();
            // Adding the catalog's HTTP Post entry opens the editor straight away.
            list.add(ActionCatalog.find(1, "HTTP Post").list().get(0), 0);
            // Field order: URL, two fields left empty, body, then the first header's name and
            // value.
            press(editor("http://127.0.0.1/p", "", "", "body", "X-Test", "1"), true);
            HttpPostAction post = (HttpPostAction) list.getActions().get(0);
            assertEquals(List.of("http://127.0.0.1/p", "body", "X-Test", "1"),
                    List.of(post.getUrl(), post.getData(), post.getCustomHeaderDescOne(), post.getCustomHeaderValueOne()));
            VBox rows = (VBox) ((ScrollPane) list.getChildren().get(0)).getContent();
            // The list redraws after OK, so the new body shows as a label.
            assertTrue(rows.lookupAll(".label").stream().anyMatch(l -> "body".equals(((Label) l).getText())));

            String before = post.toJsonString();
            list.setActions(List.of(ButtonAction.of(post))); // as a saved button holds it
            // A primary-button click with click count 2 on the step's row opens the editor for
            // that step.
            Event.fireEvent(rows.getChildren().get(0), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 2, false, false, false, false, false, false, false, true, false, false, null));
            press(editor("changed", "a", "b", "c"), false);
            // Cancel discards the typed texts, so the step's JSON is unchanged.
            assertEquals(before, post.toJsonString());
        });
    }
}
