/*
 * Holds received file-info text together with a JSON object parsed from it.
 */
package app.firewall;

import app.core.logging.Logger;

import org.json.JSONObject;

public class FileInfo {
    private String rawText = "";
    private JSONObject json = new JSONObject();
    
    public FileInfo(String text) {
        rawText = text;
        try {
            // Any parse failure, including a null text, whose trim throws, leaves json as an empty
            // object and only logs the error and the raw text.
            json = new JSONObject(rawText.trim());
        }
        catch (Exception e) {
            Logger.getInstance().error("Services", "Could not parse the received file info to JSON: " + e.getMessage());
            Logger.getInstance().error("Services", "Raw text: " + rawText);
        }
    }
    
    public String getRawText() {
        return rawText;
    }
}
