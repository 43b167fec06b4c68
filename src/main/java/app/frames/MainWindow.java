package app.frames;

import app.core.MainJavaFXApp;
import app.diag.MainStage;
import app.tutorial.guide.TutorialManager;

/**
 * The application's main window as MainJavaFXApp builds it: the MainStage with the tutorial on
 * until it has been finished once, the device servers started, and iconified for "-m".
 */
public class MainWindow extends MainStage {

    public MainWindow(MainJavaFXApp app, boolean startMinimized) {
        // The tutorial stays on until TutorialManager reports it completed.
        super(!TutorialManager.isCompleted());
        // The servers start inside the constructor, whether or not the window starts minimized.
        app.startServers();
        if (startMinimized) {
            // Iconified only for startMinimized ("-m"); otherwise the window keeps its normal
            // state.
            setIconified(true);
        }
    }
}
