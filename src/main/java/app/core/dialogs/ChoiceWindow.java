/*
 * Builds a popup that shows a wrapped message above a column of clickable option cards, one per
 * ChoiceOption, plus an optional cancel card. Each card is a styled VBox with a bold title and a
 * wrapped description. Clicking a card runs the option's action, if it has one, and then closes
 * the window. The column goes into the inherited button bar, and the window is resized and
 * centered after that.
 */
package app.core.dialogs;

import app.frames.Messages;
import app.frames.PopupWindow;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ChoiceWindow extends PopupWindow {
    public ChoiceWindow(Stage owner, String title, String text, boolean showCancel, ChoiceOption... choices) {
        super(owner, title);
        BorderPane pane = new BorderPane();
        getContentBox().getChildren().add(pane);
        Label label = new Label(text);
        label.minWidth(300.0);
        label.setMaxWidth(500.0);
        label.setPrefHeight(-1.0);
        label.setMaxHeight(Double.MAX_VALUE);
        label.setWrapText(true);
        VBox.setVgrow(label, Priority.ALWAYS);
        pane.setCenter(label);
        BorderPane.setMargin(label, new Insets(0.0, 0.0, 0.0, 10.0));
        // Cards sit 30 pixels apart, in the same order as the choices passed in.
        VBox vbox = new VBox(30.0);
        ChoiceOption[] choiceArray = choices;
        int length = choices.length;
        int i = 0;
        // Walks the choices array once. When the index reaches the end, the else branch adds the
        // cancel card last, attaches the column and returns, which is the loop's only exit. With
        // zero choices and showCancel false, an empty column is attached.
        while (true) {
            if (i < length) {
                ChoiceOption option = choiceArray[i];
                VBox choiceNode = createOption(option);
                if (choiceNode != null) {
                    vbox.getChildren().add(choiceNode);
                }
                i++;
            } else {
                if (showCancel) {
                    // The cancel card has an empty description, and its action only closes the
                    // window.
                    vbox.getChildren().add(createOption(new ChoiceOption(Messages.get("General_cancel"), "", () -> {
                        close();
                    })));
                }
                // Resizing and centering happen only after the column is attached, so they take
                // every card into account.
                getButtonBar().getChildren().add(vbox);
                resizeAndCenter();
                return;
            }
        }
    }

    private VBox createOption(ChoiceOption option) {
        VBox optionBox = new VBox();

        // The option's action runs before close(). A null action just closes the window.
        optionBox.setOnMouseClicked(event -> {
            if (option.getAction() != null) {
                option.getAction().run();
            }
            close();
        });
        optionBox.setStyle("-fx-background-color: #222222;" + " -fx-background-radius: 16px;");
        optionBox.getStyleClass().add("TpPopupMultiDetailedButtonStyle");

        optionBox.setPadding(new Insets(20, 20, 20, 20));
        Label topLabel = new Label(option.getTitle());
        topLabel.minWidth(260);
        topLabel.setMaxWidth(500.0);
        String optionalColor = "";
        // The red cancel style is picked by comparing the title, ignoring case, with the localized
        // cancel text. Any caller option with that same title is also shown in red.
        if (option.getTitle().equalsIgnoreCase(Messages.get("General_cancel"))) {
            optionalColor = " -fx-text-fill: #bb2222;";
        }
        topLabel.setStyle("-fx-font-size: 16px;" + " -fx-font-weight: bold;" + optionalColor);
        optionBox.getChildren().add(topLabel);
        Label bottomLabel = new Label(option.getDescription());
        bottomLabel.minWidth(260);
        bottomLabel.setMaxWidth(500.0);
        bottomLabel.setPrefHeight(-1.0);
        bottomLabel.setMaxHeight(Double.MAX_VALUE);
        bottomLabel.setWrapText(true);
        optionBox.getChildren().add(bottomLabel);
        return optionBox;
    }
}
