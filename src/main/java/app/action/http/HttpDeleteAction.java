/*
 * Models one HTTP DELETE step that can be saved, restored, run and drawn in the JavaFX action
 * list. Ten string fields hold the URL, the authorization and content-type headers, a body and
 * three name/value custom header pairs. toJson and fromJson map these fields to fixed JSON keys.
 * execute passes each field through VariableResolver.resolve with the run's ResultSink and hands
 * the results to HttpUtil.sendDelete. createPane builds a coloured title label beside an info box,
 * and only execute resolves values, so the view and the saved JSON keep the text as typed.
 */
package app.action.http;

import app.core.flow.ResultSink;
import app.core.options.action.BaseAction;
import app.http.HttpUtil;
import app.http.VariableResolver;

import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

import org.json.JSONObject;

public class HttpDeleteAction extends BaseAction {
  private String url;
  private String authHeader;
  private String contentType;
  private String data;
  /**
   * Names and values are paired by position, DescOne with ValueOne and so on, both in the execute
   * argument list and in the Pairs built by buildView.
   */
  private String customHeaderDescOne;
  private String customHeaderDescTwo;
  private String customHeaderDescThree;
  private String customHeaderValueOne;
  private String customHeaderValueTwo;
  private String customHeaderValueThree;

  /**
   * The static block below fills this set once at class load. The set is public and shared by
   * every instance of this class.
   */
  public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

  static {
    IS_ALLOWED_IN.add(0);
    IS_ALLOWED_IN.add(1);
    IS_ALLOWED_IN.add(5);
    IS_ALLOWED_IN.add(4);
  }

  public HttpDeleteAction() {
    // Sets the reference key "link_ref" to "http_delete" through the BaseAction helper. The other
    // HTTP actions use the same key with their own value.
    setReference("link_ref", "http_delete");
  }

  @Override
  public void execute(ResultSink resultSink) {
    // Each field is resolved separately against the same ResultSink, in the order sendDelete takes
    // them: URL, auth, content type, body, then the three custom headers interleaved as name one,
    // value one, name two and so on. Every parameter is a String, so swapping two arguments here
    // would compile and send a header name as a value.
    HttpUtil.sendDelete(VariableResolver.resolve(url, resultSink), VariableResolver.resolve(authHeader, resultSink), VariableResolver.resolve(contentType, resultSink),
                        VariableResolver.resolve(data, resultSink), VariableResolver.resolve(customHeaderDescOne, resultSink), VariableResolver.resolve(customHeaderValueOne, resultSink),
                        VariableResolver.resolve(customHeaderDescTwo, resultSink), VariableResolver.resolve(customHeaderValueTwo, resultSink),
                        VariableResolver.resolve(customHeaderDescThree, resultSink), VariableResolver.resolve(customHeaderValueThree, resultSink),
                        resultSink);
  }

  @Override
  public String getType() {
    // This is the same literal that toJson writes as KEY_TYPE, so the two must be changed
    // together.
    return "HTTP_DELETE_ACTION";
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

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public String getCustomHeaderDescOne() {
    return customHeaderDescOne;
  }

  public void setCustomHeaderDescOne(String customHeaderDescOne) {
    this.customHeaderDescOne = customHeaderDescOne;
  }

  public String getCustomHeaderDescTwo() {
    return customHeaderDescTwo;
  }

  public void setCustomHeaderDescTwo(String customHeaderDescTwo) {
    this.customHeaderDescTwo = customHeaderDescTwo;
  }

  public String getCustomHeaderDescThree() {
    return customHeaderDescThree;
  }

  public void setCustomHeaderDescThree(String customHeaderDescThree) {
    this.customHeaderDescThree = customHeaderDescThree;
  }

  public String getCustomHeaderValueOne() {
    return customHeaderValueOne;
  }

  public void setCustomHeaderValueOne(String customHeaderValueOne) {
    this.customHeaderValueOne = customHeaderValueOne;
  }

  public String getCustomHeaderValueTwo() {
    return customHeaderValueTwo;
  }

  public void setCustomHeaderValueTwo(String customHeaderValueTwo) {
    this.customHeaderValueTwo = customHeaderValueTwo;
  }

  public String getCustomHeaderValueThree() {
    return customHeaderValueThree;
  }

  public void setCustomHeaderValueThree(String customHeaderValueThree) {
    this.customHeaderValueThree = customHeaderValueThree;
  }

  @Override
  public String toJsonString() {
    return toJson().toString();
  }

  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    // The type tag goes into the object with the field data, so the saved JSON names its own
    // action type.
    json.put("KEY_TYPE", "HTTP_DELETE_ACTION");

    // kIEn carries the BaseAction enabled flag and is the key that fromJson reads back.
    json.put("kIEn", isEnabled());

    // The URL is stored under POST_URL, which fromJson reads. org.json's put removes a key whose
    // value is null, so an unset field is absent from the output rather than stored as null.
    json.put("POST_URL", url);
    json.put("HEADER_AUTH", authHeader);
    json.put("HEADER_CONTENT_TYPE", contentType);
    json.put("DATA", data);
    json.put("CUSTOM_HEADER_DESC_ONE", customHeaderDescOne);
    json.put("CUSTOM_HEADER_DESC_TWO", customHeaderDescTwo);
    json.put("CUSTOM_HEADER_DESC_THREE", customHeaderDescThree);
    json.put("CUSTOM_HEADER_VALUE_ONE", customHeaderValueOne);
    json.put("CUSTOM_HEADER_VALUE_TWO", customHeaderValueTwo);
    json.put("CUSTOM_HEADER_VALUE_THREE", customHeaderValueThree);

    return json;
  }

  @Override
  public void fromJson(String jsoncontent) {
    // Malformed text makes this constructor throw before any field changes. A missing key leaves
    // its field as it was, so parsing into an already configured instance merges the two instead
    // of resetting it.
    JSONObject json = new JSONObject(jsoncontent);
    if (json.has("POST_URL")) {
      this.url = json.getString("POST_URL");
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
    if (json.has("CUSTOM_HEADER_DESC_ONE")) {
      this.customHeaderDescOne = json.getString("CUSTOM_HEADER_DESC_ONE");
    }
    if (json.has("CUSTOM_HEADER_DESC_TWO")) {
      this.customHeaderDescTwo = json.getString("CUSTOM_HEADER_DESC_TWO");
    }
    if (json.has("CUSTOM_HEADER_DESC_THREE")) {
      this.customHeaderDescThree = json.getString("CUSTOM_HEADER_DESC_THREE");
    }
    if (json.has("CUSTOM_HEADER_VALUE_ONE")) {
      this.customHeaderValueOne = json.getString("CUSTOM_HEADER_VALUE_ONE");
    }
    if (json.has("CUSTOM_HEADER_VALUE_TWO")) {
      this.customHeaderValueTwo = json.getString("CUSTOM_HEADER_VALUE_TWO");
    }
    if (json.has("CUSTOM_HEADER_VALUE_THREE")) {
      this.customHeaderValueThree = json.getString("CUSTOM_HEADER_VALUE_THREE");
    }
    // has() already proves the key exists, so the default of true applies only when the stored
    // value cannot be read as a boolean.
    if (json.has("kIEn")) {
      this.setEnabled(json.optBoolean("kIEn", true));
    }
  }

  @Override
  public String getDescription() {
    // For example, a url of /items/7 gives "[HTTP Delete] /items/7". A null url appears as the
    // text "null" through string concatenation.
    return "[" + getTitle() + "] " + getDetails();
  }

  @Override
  public String getTitle() {
    return "HTTP Delete";
  }

  @Override
  public String getDetails() {
    return url;
  }


  @Override
  public java.awt.Color getBackgroundColor() {
    // The background and the label colour both read index 3 of the shared OptionsCodec theme, as
    // the other HTTP actions do.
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
  
  /**
   * topMargin and bottomMargin become the header label's vertical margins inside the returned
   * HBox.
   */
  public HBox buildView(int horizontalPadding, int topMargin, int bottomMargin, int wrapLabel, int wrapWidth) {
    String backgroundHex = app.http.ColorUtils.toHex(this.getBackgroundColor());
    String labelHex = app.http.ColorUtils.toHex(this.getLabelColor());
    HBox actionHbox = new HBox();
    actionHbox.setSpacing(0);
    Label header = new Label(this.getTitle());
    // The radii run top-left, top-right, bottom-right, bottom-left, so only the left corners are
    // rounded. The label therefore looks like a tab joined to the info box on its right, padded 20
    // pixels on each side.
    header.setStyle("-fx-background-color: " + backgroundHex +
        ";-fx-background-radius: 10 0 0 10;-fx-padding: 0 20 0 20;-fx-text-fill: " + labelHex + ";");
    // The info box gets the raw field values, so any placeholders show exactly as entered. The
    // custom headers are passed as name/value Pairs.
    VBox rightVbox = HttpUtil.createInfoBox("DELETE", url, authHeader, contentType, data,
                                  new Pair<String, String>(customHeaderDescOne, customHeaderValueOne),
                                  new Pair<String, String>(customHeaderDescTwo, customHeaderValueTwo),
                                  new Pair<String, String>(customHeaderDescThree,customHeaderValueThree));
    // The header is added first so that it sits on the left of the info box.
    actionHbox.getChildren().addAll(header, rightVbox);
    HBox.setMargin(header, new Insets(topMargin, 0, bottomMargin, 0));
    return actionHbox;
  }

	@Override
	public Pane createPane(int horizontalPadding, int topMargin, int bottomMargin, int wrapLabel, int wrapWidth) {
		return buildView(horizontalPadding,topMargin,bottomMargin,wrapLabel,wrapWidth);
	}
}
