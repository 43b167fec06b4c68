package app.integrations.obs.messages;

/**
 * Bus message: an OBS scene was renamed; action lists that name the old scene take the new name.
 */
public class ObsSceneRenameMsg {

    private final String oldName;
    private final String newName;

    /**
     * Both names are final, so one message can be handed to every bus subscriber unchanged.
     */
    public ObsSceneRenameMsg(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }
}
