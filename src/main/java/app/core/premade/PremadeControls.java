package app.core.premade;

import app.core.logging.Logger;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The premade controls shipped with the program, read once from {@code /premade_controls.json}.
 */
public class PremadeControls {

    private static final String RESOURCE = "/premade_controls.json";
    private static PremadeControls instance;

    private final List<PremadeControl> controls = new ArrayList<>();

    public static synchronized PremadeControls getInstance() {
        if (instance == null) {
            instance = new PremadeControls();
        }
        return instance;
    }

    /**
     * Any read or parse error is logged and keeps the controls read so far. A missing resource
     * gives a null stream, which fails here.
     */
    private PremadeControls() {
        try (InputStream in = PremadeControls.class.getResourceAsStream(RESOURCE)) {
            JSONArray arr = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // id, title and template are required; a control missing one ends loading at that
                // control.
                PremadeControl pc = new PremadeControl(o.getInt("id"), o.getString("title"),
                        o.optString("description", ""), o.getJSONObject("template"),
                        o.optString("addedMessage", null));
                JSONArray values = o.optJSONArray("userValues");
                // userValues is optional; each entry needs a placeholder, and type defaults to
                // TEXT.
                for (int j = 0; values != null && j < values.length(); j++) {
                    JSONObject v = values.getJSONObject(j);
                    pc.getUserValues().add(new UserValue(v.optString("type", "TEXT"), v.optString("label", ""),
                            v.getString("placeholder"), v.optString("default", "")));
                }
                controls.add(pc);
            }
        } catch (Exception e) {
            Logger.getInstance().error("Premade Controls", "Could not read the premade controls: " + e);
        }
    }

    public List<PremadeControl> getControls() {
        // A copy, so callers cannot change the shipped list.
        return new ArrayList<>(controls);
    }

    /** @return the control with this id, or null */
    public PremadeControl getById(int id) {
        // The first control with a matching id wins.
        for (PremadeControl pc : controls) {
            if (pc.getId() == id) {
                return pc;
            }
        }
        return null;
    }
}
