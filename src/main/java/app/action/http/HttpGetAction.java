/*
 * Models one HTTP GET step that holds a URL, an authorization header, a content type and a body
 * string. It saves and restores these values as JSON under fixed keys. When the step runs, the URL
 * and headers are resolved through VariableResolver and passed with the run's ResultSink to
 * HttpUtil.sendGet. getDetails builds a multi-line localized summary, and createPane returns a
 * title label beside an info box from HttpUtil.createInfoBox.
 */
package app.action.http;

import app.core.flow.ResultSink;
import app.core.options.action.BaseAction;
import app.frames.Messages;
import app.http.HttpUtil;
import app.http.VariableResolver;

import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class HttpGetAction extends BaseAction {

  private String url;
  private String authHeader;
  private String contentType;
  private String data;

  /**
   * The static block below fills this set once at class load, and every GET action shares it.
   */
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);
  }
  
 public HttpGetAction() {
    setReference("link_ref", "http_get");
  }

  @Override
  public void execute(ResultSink resultSink) {
    // The URL, auth header and content type are each resolved against the same ResultSink before
    // the request is sent.
    HttpUtil.sendGet(VariableResolver.resolve(url, resultSink), VariableResolver.resolve(authHeader, resultSink), VariableResolver.resolve(contentType, resultSink),
                     "", resultSink);
  }

  @Override
  public String getType() {
    return "HTTP_GET_ACTION";
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getAuthHeader() {
    return authHeader;
  }

  public void setAuthHeader(String authHeader) {
    this.authHeader = authHeader;
  }
  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  @Override
  public String toJsonString() {
    return toJson().toString();
  }

  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put("KEY_TYPE", "HTTP_GET_ACTION");

    json.put("kIEn", isEnabled());
    // The GET action uses the key GET_URL where the POST, PATCH and DELETE actions use POST_URL. A
    // saved object's URL is found only by the class whose key matches.
    json.put("GET_URL", url);
    json.put("HEADER_AUTH", authHeader);
    json.put("HEADER_CONTENT_TYPE", contentType);
    json.put("DATA", data);
    return json;
  }

  @Override
  public void fromJson(String jsoncontent) {
    // A missing key leaves its field unchanged. A null field that toJson dropped therefore keeps
    // whatever this instance already held.
    JSONObject json = new JSONObject(jsoncontent);
    if (json.has("GET_URL")) {
      this.url = json.getString("GET_URL");
    }
    if (json.has("HEADER_AUTH")) {
      this.authHeader = json.getString("HEADER_AUTH");
    }
    if (json.has("HEADER_CONTENT_TYPE")) {
      this.contentType = json.getString("HEADER_CONTENT_TYPE");
    }
    if (json.has("DATA")) {
      this.data = json.getString("DATA");
    }
    // The key is known to exist here, so the default of true applies only when the value cannot be
    // read as a boolean.
    if (json.has("kIEn")) {
      this.setEnabled(json.optBoolean("kIEn", true));
    }
  }

  @Override
  public String getDescription() {
    return "[" + getTitle() + "] " + getDetails();
  }

  
  @Override
  public String getTitle() {
    return "HTTP Get";
  }
  
  @Override
  public String getDetails() {
    // The summary starts with the localized label followed directly by the URL. A line is added
    // for the auth header or the content type only when that field is non-null and non-empty. For
    // example, url /a with authHeader token1 and an empty contentType gives two lines, the second
    // being the authorization label, a space and token1.
    String value = Messages.getString("AddHttpGetActionStage.Label_http_get") + url;
    if (authHeader != null && !authHeader.isEmpty()) {
      value += "\n" + Messages.getString("HTTP.authorization_header") + " " + authHeader;
    }
    if (contentType != null && !contentType.isEmpty()) {
      value += "\n" + Messages.getString("AddHttpGetActionStage.content_type_header") + " " + contentType;
    }
    return value;
  }

  
  @Override
  public java.awt.Color getBackgroundColor() {
    return app.core.theme.OptionsCodec.theme.getBackground(3);
  }
  
  @Override
  public java.awt.Color getLabelColor() {
    return app.core.theme.OptionsCodec.theme.getForeground(3);  
  }

  @Override
  public boolean hasCustomView() {
    return true;
  }
  
  public HBox buildView(int horizontalPadding, int topMargin, int bottomMargin, int wrapLabel, int wrapWidth) {
    String backgroundHex = app.http.ColorUtils.toHex(this.getBackgroundColor());
    
    HBox actionHbox = new HBox();
    actionHbox.setSpacing(0);
    Label header = new Label(this.getTitle());
    // The CSS rounds the left corners only and pads 20 pixels on each side, so the title looks
    // like a tab attached to the info box.
    header.setStyle("-fx-background-color: " + backgroundHex +
        ";-fx-background-radius: 10 0 0 10;-fx-padding: 0 20 0 20;-fx-text-fill: " + app.http.ColorUtils.toHex(this.getLabelColor()) + ";");
    // The GET info box gets an empty body and no custom header pairs.
    VBox rightVbox = HttpUtil.createInfoBox("GET", url, authHeader, contentType, "");
    actionHbox.getChildren().addAll(header, rightVbox);
    HBox.setMargin(header, new Insets(topMargin, 0, bottomMargin, 0));
    return actionHbox;
  }

	@Override
	public Pane createPane(int horizontalPadding, int topMargin, int bottomMargin, int wrapLabel, int wrapWidth) {
		return buildView(horizontalPadding,topMargin,bottomMargin,wrapLabel,wrapWidth);
	}
}
