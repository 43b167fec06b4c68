package app.firewall;

/**
 * Bus request asking the services helper for data about a file; the answer is posted as FileInfo.
 */
public class FileDataRequestEvent {
    /**
     * The path is stored as given; the constructor does not check it.
     */
    private final String filePath;

    public FileDataRequestEvent(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
