/*
 * Turns a drop onto one grid cell, fixed at construction, into a button change made through the
 * owning grid. Dropped files are routed by extension: executables and shortcuts offer a choice of
 * button kinds, .url files are parsed first, and images can be copied into the icons directory and
 * set as the cell's icon. A dropped premade-control id is looked up and a values dialog is opened.
 * On confirmation, the control's JSON template gets the user values substituted, is parsed into a
 * Profile, has the values applied to it and its actions, and a copy is placed at the cell.
 */
package app.buttons;

import app.addons.actions.UserValueAction;
import app.core.common.AppDirectories;
import app.core.data.actions.ButtonAction;
import app.core.dialogs.Alerts;
import app.core.dialogs.ChoiceOption;
import app.core.dialogs.Dialogs;
import app.core.dialogs.ChoiceWindow;
import app.core.dragdrop.DropListener;
import app.core.logging.Logger;
import app.core.premade.PremadeControl;
import app.core.premade.PremadeControls;
import app.core.premade.UserValue;
import app.core.premade.dialog.UserValuesDialog;
import app.core.model.GridPosition;
import app.core.model.Profile;
import app.core.profile.UrlShortcut;
import app.diag.MainStage;
import app.frames.Messages;
import app.frames.NotificationType;

import com.google.common.io.Files;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import net.coobird.thumbnailator.Thumbnails;

import org.json.JSONObject;

/**
 * Contains our default drop handling behaviour for the main screen.
 */
class DropHandler implements DropListener {

    /**
     * The owning button grid.
     */
    final ButtonGrid owner;

    /**
     * Button position value.
     */
    private final int posX;

    /**
     * Button position value.
     */
    private final int posY;

    /**
     * Our main constructor.
     *
     * @param owner The owning button grid.
     * @param x     Button position value.
     * @param y     Button position value.
     */
    DropHandler(ButtonGrid owner, int x, int y) {
        this.owner = owner;
        // The cell coordinates never change after construction and are passed unchanged to every
        // owner call and to the GridPosition, so each handler serves one cell.
        this.posX = x;
        this.posY = y;
    }

    /**
     * Handles a file dropped on a button.
     *
     * @param file Filename
     */
    @Override
    public void onFileDropped(final String file) {

        Logger.getInstance().info("System", "Dropped file " + file +
                " on button " + this.posX + ", " + this.posY);

        // The checks use contains on the lowercased path, not endsWith, and the first match wins.
        // So "setup.exe.txt" counts as an executable, and a name containing both ".lnk" and ".png"
        // is handled as a shortcut.
        if (file.toLowerCase().contains(".exe")) {

            // Each option's action passes the dropped path and this cell to a different owner
            // method; only executables get the run-and-activate option.
            new ChoiceWindow(
                    MainStage.instance,
                    Messages.getString("DropFilePopup.exe.title"),
                    Messages.getString("DropFilePopup.exe.msg"),
                    true,
                    new ChoiceOption[]{
                            new ChoiceOption(

                                    Messages.getString("DropFilePopup.exe.option_icononly_title"),
                                    Messages.getString("DropFilePopup.exe.option_icononly_description"),
                                    () -> {
                                        owner.createIconOnlyButton(file, this.posX, this.posY);
                                    }

                            ),
                            new ChoiceOption(

                                    Messages.getString("DropFilePopup.exe.option_runonly_title"),
                                    Messages.getString("DropFilePopup.exe.option_runonly_description"),
                                    () -> {
                                        owner.createRunButton(file, this.posX, this.posY);
                                    }

                            ),
                            new ChoiceOption(

                                    Messages.getString("DropFilePopup.exe.option_run_and_activate_title"),
                                    Messages.getString("DropFilePopup.exe.option_run_and_activate_description"),
                                    () -> {
                                        owner.createRunAndActivateButton(file, this.posX, this.posY);
                                    }

                            )
                    }

            ).showAndWait();

        } else if (file.toLowerCase().contains(".lnk")) {

            // Shortcuts reuse the executable dialog's message keys but offer only the icon-only
            // and run choices.
            new ChoiceWindow(
                    MainStage.instance,
                    Messages.getString("DropFilePopup.exe.title"),
                    Messages.getString("DropFilePopup.exe.msg"),
                    true,
                    new ChoiceOption[]{
                            new ChoiceOption(

                                    Messages.getString("DropFilePopup.exe.option_icononly_title"),
                                    Messages.getString("DropFilePopup.exe.option_icononly_description"),
                                    () -> {
                                        owner.createIconOnlyButton(file, this.posX, this.posY);
                                    }

                            ),
                            new ChoiceOption(

                                    Messages.getString("DropFilePopup.exe.option_runonly_title"),
                                    Messages.getString("DropFilePopup.exe.option_runonly_description"),
                                    () -> {
                                        owner.createRunButton(file, this.posX, this.posY);
                                    }

                            )
                    }

            ).showAndWait();

        } else if (file.toLowerCase().contains(".url")) {

            // Parsed once before the window so both options share it: icon-only uses the
            // shortcut's icon path instead of the dropped file, while the URL option gets both the
            // file and the parsed shortcut.
            UrlShortcut shortcut = UrlShortcut.parse(file);

            new ChoiceWindow(
                    MainStage.instance,
                    Messages.getString("DropFilePopup.exe.title"),
                    Messages.getString("DropFilePopup.exe.msg"),
                    true,
                    new ChoiceOption[]{
                            new ChoiceOption(

                                    Messages.getString("DropFilePopup.exe.option_icononly_title"),
                                    Messages.getString("DropFilePopup.exe.option_icononly_description"),
                                    () -> {
                                        owner.createIconOnlyButton(shortcut.getIconPath(), this.posX, this.posY);
                                    }

                            ),
                            new ChoiceOption(

                                    Messages.getString("DropFilePopup.exe.option_runonly_title"),
                                    Messages.getString("DropFilePopup.exe.option_runonly_description"),
                                    () -> {
                                        owner.createUrlButton(file, this.posX, this.posY, shortcut);
                                    }

                            )
                    }

            ).showAndWait();

        } else if (file.toLowerCase().contains(".png") || file.toLowerCase().contains(".jpg") ||
                file.toLowerCase().contains(".gif")) {

            // would you like to set the dropped image as
            // icon image for the button?
            if (Alerts.confirm(Messages.getString(
                    "MainFrame.Message_would_you_use_dropped_file_as_new_" +
                            "icon_image_for_button"))) {

                // retrieve our button instance
                Profile b =
                        (owner.grid.getCell(this.posX, this.posY)).getProfile(false);

                // A path that already contains the icons directory skips the whole block, so no
                // copy is made and the button's icon is not changed.
                if (!file.contains(AppDirectories.getIconsDirectory())) {

                    // The extension defaults to .png and is overridden in order, so a name
                    // containing both ".jpg" and ".gif" ends as .gif, which is copied instead of
                    // scaled.
                    String ext = ".png";
                    boolean isResizable = true;

                    if (file.toLowerCase().contains(".jpg")) {
                        ext = ".jpg";
                    }

                    if (file.toLowerCase().contains(".gif")) {
                        ext = ".gif";
                        isResizable = false;
                    }

                    // create a copy of the image in the icons directory
                    String iconImageFile = ((new Date()).getTime() + ext);
                    // The stored name is the current time in milliseconds plus the extension, e.g.
                    // "12345.png". Only this bare name is stored on the profile, and the full path
                    // is used just for writing.
                    String imgFilePath = (AppDirectories.getIconsDirectory() +
                            File.separator + iconImageFile);

                    try {

                        // Thumbnailator's size keeps the aspect ratio and fits the image inside
                        // the box, so a 512x256 picture is written as 128x64 with an alpha
                        // channel.
                        if (isResizable) {
                            // scale the image to at most 128x128 pixels
                            Thumbnails.of(file).
                                    size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).
                                    toFile(imgFilePath);
                        } else {
                            // GIFs are copied byte for byte with Guava, without scaling.
                            Files.copy(
                                    new File(file),
                                    new File(imgFilePath));
                        }

                    } catch (IOException e) {
                        // On failure the button keeps its icon.
                        Logger.getInstance().error("System", "Could not copy dropped image " + file + ": " + e);
                        // Returning here skips setIconImage and updateButton, so the profile and
                        // the grid stay as they were.
                        return;
                    }

                    // set our image file, without path information
                    b.setIconImage(iconImageFile);

                    // update image
                    owner.updateButton(
                            this.posX,
                            this.posY, b);

                }

            }

        }

    }

    /**
     * Receives a premade control id as text, resolves it, and defers building the button to the
     * values dialog's callback.
     */
    @Override
    public void onControlDropped(String id) {

        // The -1 is never used: parsing either overwrites it or the method returns.
        int premadeId = -1;

        try {
            // Trimming accepts surrounding whitespace, so " 42 " gives 42. Any failure, including
            // a null id, which throws on trim inside this try, is only logged.
            premadeId = Integer.parseInt(id.trim());
        } catch (Exception e) {
            Logger.getInstance().error("Premade Controls",
                    "Could not drop premade control. Id is corrupt.");
            return;
        }

        PremadeControl pc =
                PremadeControls.getInstance().getById(premadeId);

        // An unknown id ends here with a log entry and no dialog.
        if (pc == null) {
            Logger.getInstance().error("Premade Controls",
                    "Could not drop premade control. No matching ID found.");
            return;
        }

        // The same position object is handed to the dialog and later to placeButton.
        GridPosition position =
                new GridPosition(this.posX, this.posY);

        // ask the user for the control's values and build the button from them
        UserValuesDialog dlg = new UserValuesDialog(pc, position, values -> {

            // Substitution works on the template's JSON text, and String.replace changes every
            // occurrence of a placeholder.
            String jsonStr = pc.getTemplate().toString();

            for (UserValue userVal : pc.getUserValues()) {

                // For this type the placeholder together with its surrounding quotes is replaced,
                // so the value goes in as raw JSON. A quoted placeholder with value [1,2] becomes
                // the array [1,2] rather than a string.
                if (userVal.getType().equalsIgnoreCase("INT_STRING_LIST")) {

                    // single value
                    jsonStr = jsonStr.
                            replace("\"" + userVal.getPlaceholder() + "\"",
                                    userVal.getValue());

                } else {

                    // Other types replace the bare placeholder, so the value lands inside whatever
                    // JSON string holds it.
                    jsonStr = jsonStr.replace(
                            userVal.getPlaceholder(),
                            userVal.getValue());

                }

            }

            // Any exception from parsing, applying values or placing is logged and reported with
            // an error dialog, and nothing is placed.
            try {

                // parse our temporary json
                Profile button = Profile.fromJson(new JSONObject(jsonStr));

                // initialize
                button.applyUserValues(values);

                // and its sub items, too
                for (ButtonAction info : button.getActions()) {
                    // Only actions implementing UserValueAction receive the values; all others are
                    // left as parsed.
                    if (info instanceof UserValueAction) {
                        ((UserValueAction) info).applyUserValues(values);
                    }
                }

                // Secondary actions get the same treatment as primary ones.
                for (ButtonAction info : button.getSecondaryActions()) {
                    if (info instanceof UserValueAction) {
                        ((UserValueAction) info).applyUserValues(values);
                    }
                }

                // A state action is kept only if the dialog's settings enable it. It is then given
                // the values and set to state 1; a non-UserValueAction state action makes the cast
                // throw into the catch below.
                if (button.getStateAction() != null) {
                    if (values.getSettings().isEnabled()) {
                        ((UserValueAction) button.getStateAction()).applyUserValues(values);
                        ((UserValueAction) button.getStateAction()).setState(1);
                    } else {
                        // Disabling clears both state actions, so the placed button has no state
                        // behaviour at all.
                        button.setStateAction(null);
                        button.setSecondStateAction(null);
                    }
                }

                // set it
                if (owner.placeButton(button.copy(false, false), position)) {

                    // Only add it if it didn't fail before. Show a dialog with info, if it added.
                    MainStage.instance.refreshActiveTab(false);

                    // The info dialog appears only after a successful placement, and only when the
                    // control's message is non-null and not blank; whitespace-only counts as
                    // blank.
                    if (pc.getAddedMessage() != null) {

                        if (!pc.getAddedMessage().isBlank()) {
                            Dialogs.showInfo(MainStage.instance,
                                    Messages.getString("PremadeControls.title_premade_button_added"),
                                    pc.getAddedMessage(),
                                    NotificationType.NORMAL);
                        }

                    }

                }

            } catch (Exception jsonEx) {

                // The exception message is appended to the log entry, while the user sees only the
                // generic localized error.
                Logger.getInstance().error("Premade Controls",
                        "Could not create new button data with uservalues. " + jsonEx.getMessage());

                // tell the user in a dialog that we failed
                Dialogs.showError(
                        MainStage.instance,
                        Messages.getString("PremadeControls.error_msg.button_failed_parsing_user_values"));

            }


        });

        // The callback above runs only when the dialog delivers values; nothing after show depends
        // on it.
        dlg.show();


    }

}
