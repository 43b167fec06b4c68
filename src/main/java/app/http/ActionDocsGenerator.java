package app.http;

import app.core.base.grid.ViewAction;
import app.core.common.AppDirectories;
import app.core.editor.actions.Action;
import app.core.editor.actions.ActionCatalog;
import app.core.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Developer tool: writes action-docs.md in the data folder, listing every catalog entry (actions
 * and flow logic, then events) with its saved type name and description.
 */
public class ActionDocsGenerator {

    public static File generate() {
        StringBuilder sb = new StringBuilder("# Actions\n\n");
        append(sb, ActionCatalog.find(0, ""));
        sb.append("\n# Events\n\n");
        append(sb, ActionCatalog.find(ActionCatalog.CATEGORY_EVENTS, ""));
        // The file sits in the data folder and is replaced on each run, since Files.writeString
        // creates or truncates it.
        File out = new File(AppDirectories.getDataFolder(), "action-docs.md");
        try {
            Files.writeString(out.toPath(), sb.toString(), StandardCharsets.UTF_8);
            Logger.getInstance().info("Docs", "Action docs written to " + out);
        } catch (IOException e) {
            Logger.getInstance().error("Docs", "Cannot write " + out + ": " + e.getMessage());
        }
        // The File is returned even when writing failed; only the log shows the error.
        return out;
    }

    private static void append(StringBuilder sb, ActionCatalog catalog) {
        for (ViewAction v : catalog.list()) {
            Action a = ActionCatalog.create(v);
            // The heading uses the catalog entry's toString.
            sb.append("## ").append(v).append("\n\n");
            // An entry the catalog cannot create gets only its heading, with no type or
            // description.
            if (a != null) {
                sb.append("- type: `").append(a.getTypeKey()).append("`\n");
                sb.append("- ").append(a.getDescription()).append("\n");
            }
            sb.append("\n");
        }
    }
}
