package app.action.http;

import app.core.data.actions.ButtonAction;
import app.core.editor.actions.Action;
import app.frames.Messages;
import app.frames.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

/**
 * Editor of the four HTTP actions: URL, authorization header and content type, and for Post,
 * Patch and Delete also the body and three custom headers (description and value). OK writes the
 * fields through the action's setters and runs onOk; Cancel closes and changes nothing.
 */
public class AddHttpGetActionStage extends PopupWindow {

    /** The edited properties, read and written as get/set + name on the action, in field order. */
    private static final String[] GET_FIELDS = {"Url", "AuthHeader", "ContentType"};
    /**
     * BODY_FIELDS must start with the GET_FIELDS names, keep Data fourth and list each header as
     * description then value. The layout picks fields by these indexes.
     */
    private static final String[] BODY_FIELDS = {"Url", "AuthHeader", "ContentType", "Data",
            "CustomHeaderDescOne", "CustomHeaderValueOne", "CustomHeaderDescTwo", "CustomHeaderValueTwo",
            "CustomHeaderDescThree", "CustomHeaderValueThree"};

    private final Action action;
    private final String[] names;
    private final List<TextInputControl> fields = new ArrayList<>();

    public AddHttpGetActionStage(Stage owner, Action action, Runnable onOk) {
        super(owner, action.getTitle());
        this.action = action;
        // The chosen array is compared by identity further down, so names must stay one of the two
        // constants.
        this.names = action instanceof HttpGetAction ? GET_FIELDS : BODY_FIELDS;
        for (String name : names) {
            // Only Data gets a multi-line area, and the layout casts field 3 to TextArea.
            TextInputControl field = name.equals("Data") ? new TextArea() : new TextField();
            String value = read(name);
            // A null property shows as empty, and OK then writes back the empty text rather than
            // null.
            field.setText(value == null ? "" : value);
            fields.add(field);
        }
        fields.get(0).setPrefWidth(420.0);

        GridPane grid = new GridPane();
        grid.setHgap(10.0);
        grid.setVgap(8.0);
        grid.addRow(0, new Label(Messages.get("AddHttpGetActionStage.label_url")), fields.get(0));
        grid.addRow(1, new Label(Messages.get("HTTP.authorization_header")), fields.get(1));
        grid.addRow(2, new Label(Messages.get("AddHttpGetActionStage.content_type_header")), fields.get(2));
        if (names == BODY_FIELDS) {
            ((TextArea) fields.get(3)).setPrefRowCount(4);
            grid.addRow(3, new Label(Messages.get("HTTP.label_data")), fields.get(3));
            for (int i = 0; i < 3; i++) {
                // The header pairs follow Data: i = 0 uses fields 4 and 5, and i = 2 uses fields 8
                // and 9.
                TextInputControl description = fields.get(4 + 2 * i);
                TextInputControl value = fields.get(5 + 2 * i);
                description.setPromptText(Messages.get("AddHttpGetActionStage.prompt_header_description"));
                value.setPromptText(Messages.get("AddHttpGetActionStage.prompt_header_value"));
                HBox.setHgrow(description, Priority.ALWAYS);
                HBox.setHgrow(value, Priority.ALWAYS);
                grid.addRow(4 + i, new Label(Messages.get("AddHttpGetActionStage.label_custom_header", i + 1)),
                        new HBox(10.0, description, value));
            }
        }
        getContentBox().getChildren().add(grid);

        Button ok = new Button(Messages.get("General_OK"));
        ok.setDefaultButton(true);
        ok.setOnAction(e -> {
            // fields matches names index for index, so field i goes to property names[i].
            for (int i = 0; i < names.length; i++) {
                write(names[i], fields.get(i).getText());
            }
            // Every setter has run and the window is closed before onOk runs.
            close();
            onOk.run();
        });
        Button cancel = new Button(Messages.get("General_cancel"));
        cancel.setCancelButton(true);
        cancel.setOnAction(e -> close());
        getButtonBar().getChildren().addAll(new Node[]{cancel, ok});
        resizeAndCenter();
    }

    /**
     * Opens the editor when the action (or the block a button's ButtonAction holds) is one of the
     * four HTTP actions; others are left alone.
     */
    public static void open(Stage owner, Action action, Runnable onOk) {
        // A button's wrapper is unwrapped so the editor works on the inner action itself.
        if (action instanceof ButtonAction) {
            action = ((ButtonAction) action).getAction();
        }
        if (action instanceof HttpGetAction || action instanceof HttpPostAction
                || action instanceof HttpPatchAction || action instanceof HttpDeleteAction) {
            new AddHttpGetActionStage(owner, action, onOk).show();
        }
    }

    private String read(String name) {
        try {
            // Each name needs a public no-argument getter returning String. A missing one surfaces
            // as IllegalStateException.
            return (String) action.getClass().getMethod("get" + name).invoke(action);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void write(String name, String value) {
        try {
            // Each name also needs a public setter taking one String.
            action.getClass().getMethod("set" + name, String.class).invoke(action, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
