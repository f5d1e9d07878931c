/*
 * Builds a GET request once, at build time, from a URL and ordered query params, then sends it
 * either asynchronously to success and failure callbacks or blocking for the body. All instances
 * share one lazily built OkHttp client with a 10 second connect and 30 second read timeout. The
 * Builder collects the URL, params and callbacks, and build hands them to the private constructor.
 */
package online.dorrenia.libs.network;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GET requests on one shared OkHttp client; the params go into the query string.
 */
public class HttpUtil {
    private static OkHttpClient client;

    public static synchronized OkHttpClient getClient(){
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    private final Request request;
    private final AsyncRespHandlerCallback successCallback;
    private final AsyncRespHandlerCallback failureCallback;

    private HttpUtil(Builder builder){
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, so a bad address fails
        // in build, not later in get.
        HttpUrl.Builder url = HttpUrl.get(builder.url).newBuilder();
        for (Map.Entry<String, String> param : builder.params.entrySet()) {
            // Params keep the map's insertion order and are encoded by OkHttp; addParams("a","1"),
            // addParams("b","2"), addParams("a","3") gives ?a=3&b=2, since a repeated key keeps
            // its first place but takes the last value.
            url.addQueryParameter(param.getKey(), param.getValue());
        }
        request = new Request.Builder().url(url.build()).get().build();
        successCallback = builder.successCallback;
        failureCallback = builder.failureCallback;
    }

    /**
     * Asynchronous: a 2xx answer hands its body to the success callback as strings[0]; no answer,
     * or another status, goes to the failure callback (with the reason). Both run on OkHttp's
     * thread.
     */
    public void get(){
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The body is read before the status check, on every answer, and the finally
                    // closes the response whichever branch runs.
                    String body = response.body().string();
                    if (response.isSuccessful()) {
                        if (successCallback != null) {
                            successCallback.call(body);
                        }
                    } else {
                        // A non-2xx answer reports only its code, for example "HTTP 404"; the body
                        // read above is dropped.
                        fail("HTTP " + response.code());
                    }
                } catch (IOException e) {
                    fail(e.toString());
                } finally {
                    response.close();
                }
            }
        });
    }

    private void fail(String reason){
        if (failureCallback != null) {
            failureCallback.call(reason);
        }
    }

    /**
     * Blocking: the body of a 2xx answer, else "". Not for the main thread.
     */
    public String syncGet(){
        try (Response response = getClient().newCall(request).execute()) {
            // An error status and an IOException both give "", so a caller cannot tell them from
            // an empty 2xx body.
            return response.isSuccessful() ? response.body().string() : "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static class Builder {
        private final String url;
        private final Map<String, String> params = new LinkedHashMap<>();
        private AsyncRespHandlerCallback successCallback;
        private AsyncRespHandlerCallback failureCallback;

        public Builder(String url){
            this.url = url;
        }

        public Builder addParams(String key, String value){
            params.put(key, value);
            return this;
        }

        public Builder successCallback(AsyncRespHandlerCallback callback){
            successCallback = callback;
            return this;
        }

        public Builder failureCallback(AsyncRespHandlerCallback callback){
            failureCallback = callback;
            return this;
        }

        public HttpUtil build(){
            return new HttpUtil(this);
        }
    }
}
