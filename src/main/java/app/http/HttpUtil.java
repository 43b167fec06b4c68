/*
 * Sends HTTP GET, POST, PUT, DELETE and PATCH requests from static helpers and builds a JavaFX box
 * that describes a request. GET, POST and PUT use HttpURLConnection. DELETE and PATCH
 * percent-escape the URL and then send it through java.net.http.HttpClient. Optional headers are
 * added only when their values are non-empty, and a fixed User-Agent is added unless a header key
 * already names it. When a ResultSink is given, each sender writes the status code first and then
 * a result or an error under method-specific ResultKey keys. Failures come back as strings, never
 * as exceptions: "Error", numbered "Error 00n" strings or an empty string, depending on the
 * method.
 */
package app.http;

import app.core.logging.Logger;
import app.core.flow.ResultSink;
import app.core.values.ResultKey;
import app.frames.Messages;

import com.google.common.net.UrlEscapers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Pair;

/**
 * Holds only static methods and declares no fields, so calls share no state. Each request opens
 * its own connection or HttpClient.
 */
public class HttpUtil {

    /**
     * Performs a GET and returns the body on 200 or 201, "Error" on any other status, and "" when
     * an exception is thrown. When resultSink is non-null it receives GET_CODE before the body is
     * read, then GET_RESULT or GET_ERROR. data is not read.
     */
    public static String sendGet(String url, String headAuthKey, String headContType,
                              String data, ResultSink resultSink) {

        URL urlObj = null;
        try {
            // Url Object
            urlObj = new URL(url);
            // Open URL
            HttpURLConnection connection = null;
            // openConnection does not contact the server. The request goes out when
            // getResponseCode is first called, so every header must be set before that call;
            // HttpURLConnection throws IllegalStateException if a property is set after it
            // connects.
            connection = (HttpURLConnection) urlObj.openConnection();
            // Set request Method
            connection.setRequestMethod("GET");
            // Null and empty values are treated alike: in both cases the header is left out
            // entirely.
            if(headAuthKey != null && ! headAuthKey.isEmpty() ) {
                // Set Authorization Key
                connection.setRequestProperty("Authorization", headAuthKey );
            }
            if(headContType != null && ! headContType.isEmpty() ) {
                // Set Request Content-Type
                connection.setRequestProperty("Content-Type", headContType );
            }
            connection.setRequestProperty("User-Agent","TouchPortal");
            // Get Response Code
            int responseCode = connection.getResponseCode();
            if(resultSink != null ) {
                // The code is stored as a decimal string, for example 404 becomes "404". It is
                // written before any body is read, so a read failure afterwards still leaves the
                // status recorded.
                resultSink.setValue(ResultKey.GET_CODE.key, "" + responseCode);
            }
            // Only 201 and 200 count as success. Any other status, for example 204 or 404, takes
            // one of the two error branches and returns "Error".
            if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK ) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));

                String responseData = DesktopUtils.readAll(in);
                if(resultSink != null ) {
                    resultSink.setValue(ResultKey.GET_RESULT.key, responseData);
                }
                return responseData;

            } else if(connection.getErrorStream()!= null) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
                String responseData = DesktopUtils.readAll(in);
                if(resultSink != null ) {
                    resultSink.setValue(ResultKey.GET_ERROR.key, responseData);
                }

                return "Error";
            } else {
                if(resultSink != null ) {
                    resultSink.setValue(ResultKey.GET_ERROR.key, "No Error returned");
                }
                return "Error";
            }
        } catch (java.net.ProtocolException protocolException) {
            Logger.getInstance().error("HTTP Request", "Error GET request, protocol exception: " + protocolException.getLocalizedMessage() );
            if(resultSink != null ) { resultSink.setValue(ResultKey.GET_ERROR.key, "Bad Protocol"); }
        } catch (java.net.MalformedURLException malformedURLException) {
            Logger.getInstance().error("HTTP Request", "Error GET request, malformed URL: " + malformedURLException.getLocalizedMessage() );
            if(resultSink != null ) { resultSink.setValue(ResultKey.GET_ERROR.key, "Malformed Url"); }
        } catch (java.io.IOException ioException) {
            Logger.getInstance().error("HTTP Request", "Error GET request, IO: " + ioException.getLocalizedMessage() );
            if(resultSink != null ) { resultSink.setValue(ResultKey.GET_ERROR.key, "Communication Error"); }
        } catch (Exception e) {
            Logger.getInstance().error("HTTP Request", "Error GET request: " + e.getLocalizedMessage() );
            if(resultSink != null ) { resultSink.setValue(ResultKey.GET_ERROR.key, "General Error"); }
        }
        // Reached only after one of the catch blocks, which log the failure and record a short
        // message under GET_ERROR.
        return "";
    }

    /**
     * Plain GET with no Authorization or Content-Type header, because the empty strings fail the
     * isEmpty checks. No ResultSink is passed, so nothing is recorded, and the return value
     * follows sendGet's rules.
     */
    public static String fetchQuick(String url) {
        return sendGet(url, "", "", "", null);
    }

    /**
     * POSTs jsonContent as UTF-8 and returns the response body on 200 or 201. A non-success status
     * returns "Error 001", and the catch blocks return "Error 002" to "Error 005" by exception
     * type, so callers can tell the failure apart from the string alone. A null jsonContent makes
     * getBytes throw NullPointerException, which the final catch turns into "Error 005".
     */
    public static String sendPost(String restUrl, String headAuthKey, String headerContentType,
                               String jsonContent,String headerkey_2,String headerdata_2,
                               String headerkey_3,String headerdata_3,String headerkey_4,String headerdata_4, ResultSink resultSink) {
        try {
            String result = "";
            URL url = new URL(restUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Set Request Method
            connection.setRequestMethod("POST");
            if(headAuthKey != null && ! headAuthKey.isEmpty() ) {
                // Set Authorization Key
                connection.setRequestProperty("Authorization", headAuthKey);
            }
            if(headerContentType != null && ! headerContentType.isEmpty() ) {
                // Set Request Content-Type
                connection.setRequestProperty("Content-Type", headerContentType);
            }
            // Each extra pair is sent only when both key and value are non-empty.
            // setRequestProperty replaces an earlier value for the same key, so a key that repeats
            // Authorization or an earlier slot keeps the later value.
            if (headerkey_2 != null  && ! headerkey_2.isEmpty() && headerdata_2 != null && ! headerdata_2.isEmpty()) {
                connection.setRequestProperty(headerkey_2, headerdata_2);
            }
            if (headerkey_3 != null  && ! headerkey_3.isEmpty() && headerdata_3 != null && ! headerdata_3.isEmpty()) {
                connection.setRequestProperty(headerkey_3, headerdata_3);
            }
            if (headerkey_4 != null  && ! headerkey_4.isEmpty() && headerdata_4 != null && ! headerdata_4.isEmpty()) {
                connection.setRequestProperty(headerkey_4, headerdata_4);
            }
            // Set user-agent if not set
            if( !"user-agent".equalsIgnoreCase(headerkey_2) &&  !"user-agent".equalsIgnoreCase(headerkey_3) &&  !"user-agent".equalsIgnoreCase(headerkey_4) ) {
                // The match ignores case, so "User-Agent" or "USER-AGENT" in any of the three key
                // slots suppresses the default. Null keys never suppress it, because
                // equalsIgnoreCase returns false for null.
                connection.setRequestProperty("User-Agent","TouchPortal");
            }

            // Must come before getOutputStream, which otherwise throws ProtocolException. The body
            // is written and the stream closed before getResponseCode, so the request is complete
            // when the response is read.
            connection.setDoOutput(true);
            // Send the post data
            OutputStream outStream = connection.getOutputStream();
            outStream.write(jsonContent.getBytes(StandardCharsets.UTF_8) );
            outStream.flush();
            outStream.close();

            // Get Response Code
            int responseCode = connection.getResponseCode();
            if(resultSink != null ) {
                resultSink.setValue(ResultKey.POST_CODE.key, "" +responseCode);
            }
            // Logged for every status, success or not, before the branch below.
            Logger.getInstance().info("HTTP Request", "POST Response Code :  " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK ) {
                BufferedReader in = new BufferedReader( new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8) );
                // Read response
                result = DesktopUtils.readAll(in);
                // Set to Result
                if(resultSink != null ) {
                    resultSink.setValue(ResultKey.POST_RESULT.key, result);
                }
                // Bodies that contain "mainUpdate": are still stored and returned but are left out
                // of the info log; all other success bodies are logged in full.
                if( ! result.contains("\"mainUpdate\":") ) {
                    Logger.getInstance().info("HTTP Request", result);
                }
                return result;
            } else if(connection.getErrorStream()!= null){
                // Print Error Message
                BufferedReader err = new BufferedReader( new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8) );
                // The error body is read line by line with "\n" appended after each line. For
                // example, the lines "a" and "b" become "a\nb\n", which is what POST_ERROR
                // receives and what is logged.
                String line = null;
                StringBuilder errResp = new StringBuilder();
                while ((line = err.readLine()) != null) {
                    errResp.append(line + "\n");
                }
                err.close();
                // Set to Result
                if(resultSink != null ) {
                    resultSink.setValue(ResultKey.POST_ERROR.key, errResp.toString());
                }
                Logger.getInstance().error("HTTP Request", errResp.toString() );
            }  else {
                if(resultSink != null ) {
                    resultSink.setValue(ResultKey.POST_ERROR.key, "No Error returned");
                }
            }
            // Reached after either error branch, so every non-success status logs this line and
            // returns "Error 001", whether or not an error body was present.
            Logger.getInstance().error("HTTP Request", "POST Failed..." );
            return "Error 001";

        } catch (java.net.MalformedURLException malformedURLException) {
            // The sink message is written before logging. As in the other catch blocks, POST_CODE
            // stays unset because no response arrived.
            if(resultSink != null ) { resultSink.setValue(ResultKey.POST_ERROR.key, "Malformed Url"); }
            Logger.getInstance().error("HTTP Request", "Error POST request, malformed URL: " + malformedURLException.getLocalizedMessage() );
            malformedURLException.printStackTrace();
            return "Error 002";
        } catch (java.net.ProtocolException protocolException) {
            if(resultSink != null ) { resultSink.setValue(ResultKey.POST_ERROR.key, "Bad Protocol"); }
            Logger.getInstance().error("HTTP Request", "Error POST request, protocol exception: " + protocolException.getLocalizedMessage() );
            protocolException.printStackTrace();
            return "Error 003";
        } catch (java.io.IOException ioException) {
            if(resultSink != null ) { resultSink.setValue(ResultKey.POST_ERROR.key, "Communication Error"); }
            Logger.getInstance().error("HTTP Request", "Error POST request: " + ioException.getLocalizedMessage() );
            ioException.printStackTrace();
            return "Error 004";
        } catch (Exception e) {
            Logger.getInstance().error("HTTP Request", "Error POST request: " + e.getLocalizedMessage() );
            if(resultSink != null ) { resultSink.setValue(ResultKey.POST_ERROR.key, "General Error"); }
            return "Error 005";
        }
    }

    /**
     * Convenience POST with no optional headers and no ResultSink. postbody must be non-null, or
     * sendPost returns "Error 005".
     */
    public static String sendPostBody(String url, String postbody) {
        return sendPost(url,"","", postbody, "", "", "","", "", "", null);
    }

    /**
     * Same shape as sendPostBody but for PUT. A null postbody throws inside sendPut, and its
     * general catch returns "".
     */
    public static String sendPutBody(String url, String postbody) {
        return sendPut(url,"","", postbody, "", "", "","", "", "", null);
    }

    /**
     * PUTs jsonContent like sendPost but returns as sendGet does: the body on 200 or 201, "Error"
     * for any other status and "" after an exception. With a non-null resultSink it records
     * PUT_CODE, then PUT_RESULT on success. PUT_ERROR is written when an error body or an
     * exception occurs, so a non-success status without an error stream records only PUT_CODE.
     */
    public static String sendPut(String restUrl, String headAuthKey, String headerContentType,
                                  String jsonContent,String headerkey_2,String headerdata_2,
                                  String headerkey_3,String headerdata_3,String headerkey_4,String headerdata_4, ResultSink resultSink) {

        URL url = null;
        try {
            // Url Object
            url = new URL(restUrl);
            // Open URL
            HttpURLConnection connection = null;
            connection =  (HttpURLConnection) url.openConnection();
            // Set request Method
            connection.setRequestMethod("PUT");
            if(headAuthKey != null && ! headAuthKey.isEmpty() ) {
                // Set Authorization Key
                connection.setRequestProperty("Authorization", headAuthKey);
            }
            if(headerContentType != null && ! headerContentType.isEmpty() ) {
                // Set Request Content-Type
                connection.setRequestProperty("Content-Type", headerContentType);
            }
            if (headerkey_2 != null  && ! headerkey_2.isEmpty() && headerdata_2 != null && ! headerdata_2.isEmpty()) {
                connection.setRequestProperty(headerkey_2, headerdata_2);
            }
            if (headerkey_3 != null  && ! headerkey_3.isEmpty() && headerdata_3 != null && ! headerdata_3.isEmpty()) {
                connection.setRequestProperty(headerkey_3, headerdata_3);
            }
            if (headerkey_4 != null  && ! headerkey_4.isEmpty() && headerdata_4 != null && ! headerdata_4.isEmpty()) {
                connection.setRequestProperty(headerkey_4, headerdata_4);
            }
            // Set user-agent if not set
            if( !"user-agent".equalsIgnoreCase(headerkey_2) &&  !"user-agent".equalsIgnoreCase(headerkey_3) &&  !"user-agent".equalsIgnoreCase(headerkey_4) ) {
                connection.setRequestProperty("User-Agent","TouchPortal");
            }

            // Has to precede getOutputStream, for the same reason as in sendPost.
            connection.setDoOutput(true);
            // Send the request data
            OutputStream outStream = connection.getOutputStream();
            outStream.write(jsonContent.getBytes(StandardCharsets.UTF_8));
            outStream.flush();
            outStream.close();

            // Get Response Code
            int responseCode = connection.getResponseCode();
            if(resultSink != null ) {
                resultSink.setValue(ResultKey.PUT_CODE.key, "" +responseCode);
            }
            Logger.getInstance().info("HTTP Request", "PUT Response Code :  " + responseCode);
            // getResponseMessage gives the reason phrase from the status line, for example "OK"
            // for 200.
            Logger.getInstance().info("HTTP Request", "PUT Response Message : "+ connection.getResponseMessage());

            if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK ) {
                BufferedReader in = new BufferedReader( new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8) );

                String responseData = DesktopUtils.readAll(in);
                if(resultSink != null ) {
                    resultSink.setValue(ResultKey.PUT_RESULT.key, responseData);
                }
                Logger.getInstance().info("HTTP Request", "JSON String Result PUT "+ responseData);
                return responseData;

            } else if(connection.getErrorStream()!= null) {
                // Print Error Message
                BufferedReader err = new BufferedReader( new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8) );
                String responseData = DesktopUtils.readAll(err);
                if(resultSink != null ) {
                    resultSink.setValue(ResultKey.PUT_ERROR.key, responseData);
                }
                Logger.getInstance().error("HTTP Request", "PUT request failed: " + responseData);
            }
            // Shared by both non-success paths: the one that read an error body and the one where
            // getErrorStream returned null.
            return "Error";
        } catch (java.net.ProtocolException protocolException) {
            Logger.getInstance().error("HTTP Request", "Error PUT request, protocol exception: " + protocolException.getLocalizedMessage() );
            if(resultSink != null ) { resultSink.setValue(ResultKey.PUT_ERROR.key, "Bad Protocol"); }
        } catch (MalformedURLException malformedURLException) {
            Logger.getInstance().error("HTTP Request", "Error PUT request, malformed URL: " + malformedURLException.getLocalizedMessage() );
            if(resultSink != null ) { resultSink.setValue(ResultKey.PUT_ERROR.key, "Malformed Url"); }
        } catch (IOException ioException) {
            Logger.getInstance().error("HTTP Request", "Error PUT request, IO: " + ioException.getLocalizedMessage() );
            if(resultSink != null ) { resultSink.setValue(ResultKey.PUT_ERROR.key, "Communication Error"); }
        } catch (Exception e) {
            Logger.getInstance().error("HTTP Request", "Error PUT request: " + e.getLocalizedMessage() );
            if(resultSink != null ) { resultSink.setValue(ResultKey.PUT_ERROR.key, "General Error"); }
        }
        return "";
    }

    /**
     * GET with only the User-Agent header and no ResultSink. A 200 status returns the body joined
     * with the platform line separator, any other status logs the error body and returns "Error",
     * and any exception returns "".
     */
    public static String fetchText(String pUrl) {
        try {
            URL urlObj = null;
            // Url Object
            urlObj = new URL(pUrl);
            // Open URL
            HttpURLConnection connection = null;
            connection =  (HttpURLConnection) urlObj.openConnection();
            // Set request Method
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent","TouchPortal");
            // The code and message are both logged before the branch, so every call that gets a
            // response leaves two info entries.
            int responseCode = connection.getResponseCode();
            Logger.getInstance().info("HTTP Request", "GET Response Code :  " + responseCode);
            Logger.getInstance().info("HTTP Request", "GET Response Message : "+ connection.getResponseMessage());
            // Unlike sendGet, 201 is not treated as success here and takes the error branch.
            if (responseCode == HttpURLConnection.HTTP_OK ) {
                BufferedReader in = new BufferedReader( new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8) );
                String inputLine = null;
                StringBuffer response = new StringBuffer();
                // A line separator goes before every line but the first, so none follows the last.
                String separator = "";
                while ( (inputLine = in.readLine()) != null ) {
                    // For the body "a\nb\n", readLine yields "a" and "b", giving "a" + separator +
                    // "b". The final line break and any "\r" before a "\n" are dropped.
                    response.append(separator).append(inputLine);
                    separator = System.lineSeparator();
                }
                in.close();
                return response.toString();
            } else {
                BufferedReader err = new BufferedReader( new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8) );
                String responseData = DesktopUtils.readAll(err);
                Logger.getInstance().error("HTTP Request", "GET request failed: " + responseData);
                return "Error";
            }
        } catch (ProtocolException protocolException) {
            // Failures are silently reported as an empty result
        } catch (MalformedURLException malformedURLException) {
        } catch (IOException ioException) {
        } catch (Exception e) {
        }
        // Every exception type lands here without logging, so a failed connection and a malformed
        // URL look the same to the caller.
        return "";
    }

    /**
     * Sends DELETE through HttpClient and blocks until the whole response body is read as a
     * String. It returns that body for any status, success or not, and returns "" after an
     * exception. With a non-null resultSink it records DELETE_CODE and then DELETE_RESULT or
     * DELETE_ERROR. On an exception the sink instead gets a fixed code and message chosen by the
     * exception type.
     */
    public static String sendDelete(String restUrl, String headAuthKey, String headerContentType,
                         String jsonContent,String headerkey_2,String headerdata_2,
                         String headerkey_3,String headerdata_3,String headerkey_4,String headerdata_4, ResultSink resultSink) {


        try {
            // Escapes the whole URL with the fragment escaper before it is parsed as a URI, so
            // spaces and other illegal characters become percent escapes. The escapes the input
            // already holds are kept, so a URL that is already percent-encoded is sent as it is.
            String validUrl = UrlEscapers.urlFragmentEscaper().escape(restUrl).replaceAll("%25([0-9A-Fa-f]{2})", "%$1");

            // A fresh client with default settings, which do not follow redirects, so a 3xx status
            // reaches the error branch below. A null or blank jsonContent, such as "  ", sends no
            // body; any other value is sent as a String, which the publisher encodes as UTF-8.
            HttpClient httpClient = HttpClient.newHttpClient();
            // Set Request Method
            HttpRequest.Builder rBuilder = HttpRequest.newBuilder()
                    .uri(new URI(validUrl))
                    .method("DELETE",
                            (jsonContent == null || jsonContent.isBlank() ?
                                    HttpRequest.BodyPublishers.noBody():
                                    HttpRequest.BodyPublishers.ofString(jsonContent)
                            )
                    );

            if(headAuthKey != null && ! headAuthKey.isEmpty() ) {
                // Set Authorization Key
                rBuilder.header("Authorization", headAuthKey);
            }
            if(headerContentType != null && ! headerContentType.isEmpty() ) {
                // Set Request Content-Type
                rBuilder.header("Content-Type", headerContentType);
            }
            // Builder.header adds a value rather than replacing one, so a repeated key sends that
            // header twice. A restricted or invalid name, such as "Host", throws
            // IllegalArgumentException, which the final catch records as code 9001 with "General
            // Error".
            if (headerkey_2 != null  && ! headerkey_2.isEmpty() && headerdata_2 != null && ! headerdata_2.isEmpty()) {
                rBuilder.header(headerkey_2, headerdata_2);
            }
            if (headerkey_3 != null  && ! headerkey_3.isEmpty() && headerdata_3 != null && ! headerdata_3.isEmpty()) {
                rBuilder.header(headerkey_3, headerdata_3);
            }
            if (headerkey_4 != null  && ! headerkey_4.isEmpty() && headerdata_4 != null && ! headerdata_4.isEmpty()) {
                rBuilder.header(headerkey_4, headerdata_4);
            }
            // Set user-agent if not set
            if( !"user-agent".equalsIgnoreCase(headerkey_2) &&  !"user-agent".equalsIgnoreCase(headerkey_3) &&  !"user-agent".equalsIgnoreCase(headerkey_4) ) {
                rBuilder.header("User-Agent","TouchPortal");
            }

            HttpRequest request = rBuilder.build();

            // send blocks the calling thread and can throw IOException or InterruptedException,
            // both handled below. A URI that fails to parse has already thrown URISyntaxException
            // while the builder was being set up.
            HttpResponse<String> response = httpClient.send(request,  HttpResponse.BodyHandlers.ofString());

            // Set Request Response Code
            if(resultSink != null ) {
                resultSink.setValue(ResultKey.DELETE_CODE.key, "" + response.statusCode());
            }
            Logger.getInstance().info("HTTP Request", "DELETE Response Code :  " + response.statusCode());
            Logger.getInstance().info("HTTP Request", "DELETE Response Message : " + response.body());
            // Success means 200 or 201, as in the HttpURLConnection methods. The body is stored
            // under either DELETE_ERROR or DELETE_RESULT but is returned in both cases.
            if( response.statusCode() !=HttpURLConnection.HTTP_CREATED && response.statusCode() != HttpURLConnection.HTTP_OK ) {
                if(resultSink != null ) {
                    resultSink.setValue(ResultKey.DELETE_ERROR.key, response.body());
                }
            } else {
                if(resultSink != null ) {
                    resultSink.setValue(ResultKey.DELETE_RESULT.key, response.body());
                }
            }
            return response.body();

        } catch (IOException ex) {
            Logger.getInstance().error("HTTP Request", "Http DELETE failed (io): " + ex.getMessage() );
            if(resultSink != null ) {
                // The sink receives a fixed code in place of a status. Each catch block uses a
                // different fixed code, so DELETE_CODE alone shows which exception type occurred.
                resultSink.setValue(ResultKey.DELETE_CODE.key, "9002");
                resultSink.setValue(ResultKey.DELETE_ERROR.key, "IO Error");
            }
        } catch(InterruptedException ie) {
            Logger.getInstance().error("HTTP Request", "Http DELETE failed (ie): " + ie.getMessage() );
            ie.printStackTrace();
            // Restores the interrupt flag that throwing InterruptedException cleared, so code
            // further up this thread can still see the interruption.
            Thread.currentThread().interrupt();
            if(resultSink != null ) {
                resultSink.setValue(ResultKey.DELETE_CODE.key, "9003");
                resultSink.setValue(ResultKey.DELETE_ERROR.key, "Unknown Thread interruption");
            }
        } catch(URISyntaxException use) {
            Logger.getInstance().error("HTTP Request", "Http DELETE failed (use): " + use.getMessage() );
            use.printStackTrace();
            if(resultSink != null ) {
                resultSink.setValue(ResultKey.DELETE_CODE.key, "9004");
                resultSink.setValue(ResultKey.DELETE_ERROR.key, "Malformed Url");
            }
        } catch (Exception e) {
            Logger.getInstance().error("HTTP Request", "Http DELETE failed (generic): " + e.getMessage() );
            e.printStackTrace();
            if(resultSink != null ) {
                resultSink.setValue(ResultKey.DELETE_CODE.key, "9001");
                resultSink.setValue(ResultKey.DELETE_ERROR.key, "General Error");
            }
        }
        return "";
    }

    /**
     * Same request flow as sendDelete, but with the PATCH method and the PATCH_ keys. It uses the
     * same escaping, body choice, return values and fixed exception codes.
     */
    public static String sendPatch(String restUrl, String headAuthKey, String headerContentType,
                                    String jsonContent,String headerkey_2,String headerdata_2,
                                    String headerkey_3,String headerdata_3,String headerkey_4,String headerdata_4, ResultSink resultSink) {
        try {
            // Applies the same fragment escaping as sendDelete, keeping the '%' escapes the URL
            // already contains.
            String validUrl = UrlEscapers.urlFragmentEscaper().escape(restUrl).replaceAll("%25([0-9A-Fa-f]{2})", "%$1");

            HttpClient httpClient = HttpClient.newHttpClient();
            // Set Request Method
            HttpRequest.Builder rBuilder = HttpRequest.newBuilder()
                    .uri(new URI(validUrl))
                    .method("PATCH",
                            (jsonContent == null || jsonContent.isBlank() ?
                                    HttpRequest.BodyPublishers.noBody():
                                    HttpRequest.BodyPublishers.ofString(jsonContent)
                            )
                    );

            if(headAuthKey != null && ! headAuthKey.isEmpty() ) {
                // Set Authorization Key
                rBuilder.header("Authorization", headAuthKey);
            }
            if(headerContentType != null && ! headerContentType.isEmpty() ) {
                // Set Request Content-Type
                rBuilder.header("Content-Type", headerContentType);
            }
            if (headerkey_2 != null  && ! headerkey_2.isEmpty() && headerdata_2 != null && ! headerdata_2.isEmpty()) {
                rBuilder.header(headerkey_2, headerdata_2);
            }
            if (headerkey_3 != null  && ! headerkey_3.isEmpty() && headerdata_3 != null && ! headerdata_3.isEmpty()) {
                rBuilder.header(headerkey_3, headerdata_3);
            }
            if (headerkey_4 != null  && ! headerkey_4.isEmpty() && headerdata_4 != null && ! headerdata_4.isEmpty()) {
                rBuilder.header(headerkey_4, headerdata_4);
            }
            // Set user-agent if not set
            if( !"user-agent".equalsIgnoreCase(headerkey_2) &&  !"user-agent".equalsIgnoreCase(headerkey_3) &&  !"user-agent".equalsIgnoreCase(headerkey_4) ) {
                rBuilder.header("User-Agent","TouchPortal");
            }

            HttpRequest request = rBuilder.build();

            // Blocks until the response arrives. The body is read whole as a String whatever the
            // status, so the caller gets it even on failure.
            HttpResponse<String> response = httpClient.send(request,  HttpResponse.BodyHandlers.ofString());

            // Set Request Response Code
            if(resultSink != null ) {
                resultSink.setValue(ResultKey.PATCH_CODE.key, "" + response.statusCode());
            }
            Logger.getInstance().info("HTTP Request", "PATCH Response Code :  " + response.statusCode());
            Logger.getInstance().info("HTTP Request", "PATCH Response Message : " + response.body());
            // Chooses between PATCH_ERROR and PATCH_RESULT with the same 200 or 201 test as
            // sendDelete.
            if( response.statusCode() !=HttpURLConnection.HTTP_CREATED && response.statusCode() != HttpURLConnection.HTTP_OK ) {
                if(resultSink != null ) {
                    resultSink.setValue(ResultKey.PATCH_ERROR.key, response.body());
                }
            } else {
                if(resultSink != null ) {
                    resultSink.setValue(ResultKey.PATCH_RESULT.key, response.body());
                }
            }
            return response.body();

        } catch (IOException ex) {
            Logger.getInstance().error("HTTP Request", "Http PATCH failed (io): " + ex.getMessage() );
            if(resultSink != null ) {
                resultSink.setValue(ResultKey.PATCH_CODE.key, "9002");
                resultSink.setValue(ResultKey.PATCH_ERROR.key, "IO Error");
            }
        } catch(InterruptedException ie) {
            Logger.getInstance().error("HTTP Request", "Http PATCH failed (ie): " + ie.getMessage() );
            ie.printStackTrace();
            // Re-sets the interrupt flag before recording code 9003, as in sendDelete.
            Thread.currentThread().interrupt();
            if(resultSink != null ) {
                resultSink.setValue(ResultKey.PATCH_CODE.key, "9003");
                resultSink.setValue(ResultKey.PATCH_ERROR.key, "Unknown Thread interruption");
            }
        } catch(URISyntaxException use) {
            Logger.getInstance().error("HTTP Request", "Http PATCH failed (use): " + use.getMessage() );
            use.printStackTrace();
            if(resultSink != null ) {
                resultSink.setValue(ResultKey.PATCH_CODE.key, "9004");
                resultSink.setValue(ResultKey.PATCH_ERROR.key, "Malformed Url");
            }
        } catch (Exception e) {
            Logger.getInstance().error("HTTP Request", "Http PATCH failed (generic): " + e.getMessage() );
            e.printStackTrace();
            if(resultSink != null ) {
                resultSink.setValue(ResultKey.PATCH_CODE.key, "9001");
                resultSink.setValue(ResultKey.PATCH_ERROR.key, "General Error");
            }
        }
        return "";
    }

    @SafeVarargs
    public static VBox createInfoBox(
            String methodString,
            String url,
            String authheaderkey,
            String contenttype,
            String data,
            Pair<String,String>... extraDetails) {

        VBox infoGroup = new VBox();
        // Padding of 10 below only, which separates this box from whatever follows it.
        infoGroup.setPadding(new Insets(0,0,10,0));
        infoGroup.getChildren().add( createRow("URL:", url) );

        if(DesktopUtils.hasText(authheaderkey) ) {
            infoGroup.getChildren().add(  createRow(Messages.getString("HTTP.authorization_header"), "<hidden for security>" ) );
        }

        if (DesktopUtils.hasText(contenttype) ) {
            infoGroup.getChildren().add( createRow(Messages.getString("HTTP.content_type_header"), contenttype) );
        }

        if(DesktopUtils.hasText(data) ) {
            // Data passes through TextShortener.shorten with a limit of 500 and goes into a
            // wrapped row of width 100, which createWrappedRow scales to 600. Extra values get a
            // limit of 100 and an unwrapped row.
            infoGroup.getChildren().add( createWrappedRow(Messages.getString("HTTP.label_data"), TextShortener.shorten(data,500), 100));
        }

        for (Pair<String,String> extraDetail:extraDetails) {
            if(DesktopUtils.hasText(extraDetail.getKey()) ) {
                infoGroup.getChildren().add( createRow(extraDetail.getKey(), TextShortener.shorten(extraDetail.getValue(), 100)));
            }

        }

        // A margin constraint that takes effect only when the box is placed inside an HBox parent,
        // where it indents the box 30 from the left.
        HBox.setMargin(infoGroup, new Insets(0,0,0,30));
        return infoGroup;

    }

    // Two-column row
    private static Node createRow(final String name, final String value) {
        // Spacing of 4 between the bold name label and the value label; the value is shown as
        // given.
        final HBox row = new HBox(4);
        final Label attrLbl = new Label(name);
        attrLbl.setStyle("-fx-font-weight: bold;");
        final Label desLbl = new Label(value);
        row.getChildren().addAll(
                attrLbl,
                desLbl
        );
        return row;
    }

    // Two-column row where the right hand side is wrapped
    private static Node createWrappedRow(final String name, final String value, int wrapLength) {
        final HBox row = new HBox(4);
        final Label attrLbl = new Label(name);
        attrLbl.setStyle("-fx-font-weight: bold;");
        final Label desLbl = new Label(value);
        desLbl.setWrapText(true);
        // wrapLength is scaled by 6 into a preferred width, so 100 gives 600. With wrapping on,
        // text longer than that width breaks onto further lines.
        desLbl.setPrefWidth(wrapLength * 6);
        // Aligns each label's content to its top-left corner, so the name stays level with the
        // first line of a wrapped value.
        attrLbl.setAlignment(Pos.TOP_LEFT);
        desLbl.setAlignment(Pos.TOP_LEFT);
        row.getChildren().addAll(
                attrLbl,
                desLbl
        );
        return row;
    }
}
