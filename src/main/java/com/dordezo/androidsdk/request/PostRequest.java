/*
 * Sends one JSON POST to the ad server API and turns the HTTP outcome into a single result value
 * for a callback. The constructor builds the target URL, and doInBackground sets headers from the
 * shared SDK application object, writes the body and sorts the response code into a parsed T, a
 * placeholder, a parsed error body or null. onPostExecute then passes a non-null, non-error value
 * to onSuccess and anything else to onError. Some failures set the static RequestDispatcher.paused
 * flag, which is shared with every other request.
 */
package com.dordezo.androidsdk.request;

import com.google.gson.JsonSyntaxException;
import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.entities.Environment;
import com.dordezo.androidsdk.entities.LogLevel;
import com.dordezo.androidsdk.service.NetworkStatus;
import com.dordezo.androidsdk.service.RequestDispatcher;
import com.dordezo.androidsdk.service.ServerClock;
import com.dordezo.androidsdk.util.GsonProvider;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.wap.entities.network.NetworkType;
import com.dordezo.wap.exception.sdk.SdkRestExceptionReason;
import com.dordezo.wap.exception.sdk.SdkRestExceptionResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * T is the type a 200 body is parsed into with Gson, so responseType must be the matching class.
 */
public class PostRequest<T> extends BackgroundTask {
    private static Logger log = new Logger(PostRequest.class.getSimpleName());
    private String url;
    private String requestBody;
    private Class<T> responseType;
    private ResponseCallback callback;

    public PostRequest(String requestBody, String endpoint, ResponseCallback callback, Class<T>
            responseType) {
        // A set dordezo.api.url system property replaces both defaults, so the environment only
        // chooses the fallback; the endpoint is appended as is, e.g. "ads" gives the base URL
        // followed by "ads", so it should carry no leading slash.
        if (DordezoSDK.getDordezoApplication().environment == Environment.SANDBOX) {
            url = System.getProperty("dordezo.api.url", "https://sandbox.adserver.example/api/") + endpoint;
        } else {
            url = System.getProperty("dordezo.api.url", "https://api.adserver.example/api/") + endpoint;
        }
        this.requestBody = requestBody;
        this.responseType = responseType;
        this.callback = callback;
    }

    @Override
    public Object doInBackground() {
        // Stays 0 when a failure happens before a response arrives, which is the status code the
        // catch blocks then report.
        int responseCode = 0;
        HttpURLConnection urlConnection = null;

        try {
            long startTime = System.currentTimeMillis();
            URL url = new URL(this.url);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Both values are milliseconds; a timeout surfaces as an IOException, which is only
            // logged below, and the request yields null.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);

            //set protocol
            urlConnection.setRequestMethod("POST");

            //set headers
            urlConnection
                    .setRequestProperty("Accept",
                            "application/com.example.adplatform.sdk.api-1.2+json");
            urlConnection
                    .setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            urlConnection
                    .setRequestProperty("Device-Id", DordezoSDK
                            .getDordezoApplication().deviceId);
            urlConnection
                    .setRequestProperty("Device-Advertiser-Id", DordezoSDK
                            .getDordezoApplication().advertiserId);
            urlConnection
                    .setRequestProperty("Device-Secondary-Id", DordezoSDK
                            .getDordezoApplication().secondaryId);
            urlConnection
                    .setRequestProperty("Publisher-App-Key", DordezoSDK
                            .getDordezoApplication().publisherAppKey);
            // Any exception while detecting the network type falls back to UNKNOWN so the header
            // is always set and the request still goes out.
            try {
                urlConnection.setRequestProperty("Network-Type", NetworkStatus
                        .getNetworkType(DordezoSDK.getDordezoApplication().activity).toString());
            } catch (Exception e) {
                urlConnection.setRequestProperty("Network-Type",
                        NetworkType.UNKNOWN.toString());
            }
            urlConnection
                    .setRequestProperty("Sdk-Version", "1.6.4");

            // Request properties have to be read before connect(); HttpURLConnection throws
            // IllegalStateException for getRequestProperties once connected.
            for (String key : urlConnection.getRequestProperties().keySet()) {
                // the publisher app key is not written to the log
                Object value = "Publisher-App-Key".equalsIgnoreCase(key) ? "***"
                        : urlConnection.getRequestProperties().get(key);
                log.verbose("outgoing key " + key + " value " + value);
            }

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.connect();

            // With a null or empty body nothing is written, although output is still enabled
            // above.
            if (requestBody != null && !requestBody.isEmpty()) {
                writeBody(urlConnection.getOutputStream());
                log.debug("sending request to " + this.url + " with content " + requestBody + ".");
            }

            // Blocks until the server answers; the duration logged next therefore covers the
            // connect, the write and the wait.
            responseCode = urlConnection.getResponseCode();
            log.debug("responseCode " + responseCode);
            log.debug("took " + (System.currentTimeMillis() - startTime));

            for (String key : urlConnection.getHeaderFields().keySet()) {
                log.verbose("incoming key " + key + " value " + urlConnection.getHeaderFields().get
                        (key));
            }

            // Covers 200 to 399. The Timestamp header must parse as a long; a missing header makes
            // parseLong(null) throw, so even a 200 returns null and ends in onError(null).
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection
                    .HTTP_BAD_REQUEST) {
                try {
                    ServerClock.setServerTime(Long.parseLong(urlConnection.getHeaderField
                            ("Timestamp")));
                } catch (Exception e) {
                    log.error("Exception in parsing Backend Timestamp", e);
                    RequestDispatcher.logError(LogLevel.CRITICAL,
                            "Exception while reading the Backend Timestamp",
                            "couldn't parse Backend Timestamp header", e);

                    return null;
                }

                // Only 200 and 204 produce a result; for example a 201 still sets the server clock
                // but returns null.
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        String jsonString = readStream(urlConnection.getInputStream());
                        log.debug("response " + jsonString);
                        // An empty 200 body is treated as an error; the Request-Id header list is
                        // turned into text, which reads "null" when the header is absent.
                        if (jsonString.isEmpty()) {
                            log.error("statusCode was 200 and response was Empty");
                            RequestDispatcher.queueErrorLog(LogLevel.CRITICAL,
                                    "Exception in PostRequest",
                                    "statusCode was 200 and response was Empty", null,
                                    "" + String.valueOf(urlConnection.getHeaderFields()
                                            .get("Request-Id")));
                            return null;
                        }
                        // A malformed body throws JsonSyntaxException, which the first catch below
                        // logs as CRITICAL before null is returned.
                        T object = parseResponse(jsonString);
                        log.debug("parsing successful to responseObj clz " + object.getClass()
                                .getSimpleName());
                        return object;
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        // A non-null placeholder is returned so onPostExecute calls onSuccess
                        // instead of onError when the body is empty.
                        return new Object();
                    default:
                        return null;
                }
            }

            // Matches 400, 401, 403, 405, 406, 410 to 499, 501, 504 and 505 and above; for example
            // 429 lands in the 410 to 499 range. Codes such as 402, 407 to 409, 500, 502 and 503
            // match neither branch and reach the final null without a penalty.
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST
                    || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || responseCode == HttpURLConnection.HTTP_FORBIDDEN
                    || responseCode == HttpURLConnection.HTTP_BAD_METHOD
                    || responseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE
                    || responseCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED
                    || responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT
                    || responseCode >= HttpURLConnection.HTTP_GONE && responseCode <
                    HttpURLConnection.HTTP_INTERNAL_ERROR
                    || responseCode >= HttpURLConnection.HTTP_VERSION) {
                //apply penalty for these errors and hand the error body to the callback
                applyPenalty();
                // An error response without a body reads as "", which Gson turns into null, so
                // onError then receives null.
                String errorJson = readStream(urlConnection.getErrorStream());
                log.debug("errorResponse " + errorJson);
                return GsonProvider.getGson().fromJson(errorJson,
                        SdkRestExceptionResponseBody.class);
            } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                // 404 gets its own handling because some of its reasons are normal outcomes rather
                // than failures.
                String errorJson = readStream(urlConnection.getErrorStream());
                log.debug("errorResponse " + errorJson);

                SdkRestExceptionResponseBody errorBody = null;
                if (!errorJson.isEmpty()) {
                    errorBody = GsonProvider.getGson().fromJson(errorJson,
                            SdkRestExceptionResponseBody.class);
                }
                // Only NO_ADS_AVAILABLE and DEVICE_NOT_FOUND are returned without a penalty; any
                // other reason, or an empty body, sets the penalty and yields null.
                if (errorBody != null) {
                    if (errorBody.getReason() == SdkRestExceptionReason.NO_ADS_AVAILABLE) {
                        return errorBody;
                    }
                    if (errorBody.getReason() == SdkRestExceptionReason.DEVICE_NOT_FOUND) {
                        log.debug("device was not found, delete local data and start fresh");

                        // The SDK is reset before the error body is returned, so onError runs
                        // after the reset.
                        DordezoSDK.resetSDK();
                        return errorBody;
                    }
                }
                applyPenalty();
                return null;
            }
            log.debug("increasing penalty");
        } catch (JsonSyntaxException e) {
            log.error("JsonSyntaxException in PostRequest", e);
            // JSON parse failures are sent on as CRITICAL and other exceptions as WARN, while an
            // IOException is only written to the local log.
            RequestDispatcher.logError(LogLevel.CRITICAL,
                    "Error in PostRequest", "JsonSyntaxException in " +
                            "PostRequest and " +
                            "statusCode was " +
                            responseCode, e);
        } catch (IOException e) {
            log.error("IOException in PostRequest", e);
        } catch (Exception e) {
            log.error("error in PostRequest", e);
            RequestDispatcher.logError(LogLevel.WARN,
                    "Error in PostRequest", "Exception in PostRequest and " +
                            "statusCode was " +
                            responseCode, e);
        } finally {
            // Runs on every path, including the early returns inside the try.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    private void applyPenalty() {
        // The flag is static and is not cleared anywhere in this class.
        RequestDispatcher.paused = true;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it afterwards. An empty or null stream (an error
     * response without a body) yields "", never null.
     */
    private String readStream(InputStream in) throws IOException {
        // getErrorStream can return null when there is no error body, so both branches above get
        // "" in that case.
        if (in == null) {
            return "";
        }
        InputStreamReader inputStreamReader = null;
        try {
            int readed;
            char[] buffer = new char[1024];

            StringBuilder content = new StringBuilder();
            inputStreamReader = new InputStreamReader(in, "UTF-8");

            // Appends only the count returned by each read, so a final partial buffer adds no
            // stale characters.
            while ((readed = inputStreamReader.read(buffer)) != -1) {
                content.append(buffer, 0, readed);
            }
            return content.toString();
        } finally {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                log.error("couldn't close inputStreams");
            }
        }
    }

    private T parseResponse(String jsonString) {
        // Uses the class given to the constructor; the result is returned as T without further
        // checks.
        return GsonProvider.getGson().fromJson(jsonString, responseType);
    }

    private void writeBody(OutputStream out) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(out, "UTF-8");
            // A write failure is only printed, so the method returns normally and doInBackground
            // goes on to read the response code.
            outputStreamWriter.write(requestBody);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                log.error("couldn't close outputStreams");
            }
        }
    }

    @Override
    public void onPostExecute(Object resultObject) {
        if (callback != null) {
            // Compares simple class names rather than classes; the placeholder from a 204 is named
            // "Object" and so goes to onSuccess.
            if (resultObject != null && !resultObject.getClass().getSimpleName().equals
                    (SdkRestExceptionResponseBody.class.getSimpleName())) {
                callback.onSuccess(resultObject);
            } else {
                // Here resultObject is either null or an SdkRestExceptionResponseBody, so the cast
                // holds and onError must accept null.
                callback.onError((SdkRestExceptionResponseBody) resultObject);
            }
        }
    }
}
