/*
 * Holds one string, set only in the constructor and read back through getText.
 */
package app.firewall;

public class TextHolder {
    private String text = "";
    
    public TextHolder(String text) {
        this.text = text;
    }
    
    public String getText() {
        return text;
    }
}
