/*
 * Sends a plain-text body to a fixed HTTPS endpoint as a POST on an AsyncTask background thread
 * and reports the HTTP status code. assembleUri joins the scheme, authority and base path with the
 * task's own path segment, and FeebackTask.doInBackground posts its first argument there with
 * OkHttp. A null result means any step threw, including calling execute() with no argument.
 */
package com.soltador.common.cloud;

import android.net.Uri;
import android.os.AsyncTask;

import com.soltador.utilities.Log;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Api {

    private static final String BASE_URL = "feedback.example";
    private static final String API_URL = "";

    public static final MediaType PLAIN = MediaType.parse("text/plain; charset=utf-8");

    private static final String SCHEME = "https";

    /**
     * appendEncodedPath adds the base path without escaping, while appendPath escapes the task's
     * segment before adding it.
     */
    private static String assembleUri(String path) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SCHEME).encodedAuthority(BASE_URL).appendEncodedPath(API_URL).appendPath(path);
        return builder.build().toString();
    }

    public static class FeebackTask extends AsyncTask<String, String, Integer> {

        private static final String PATH = "send_feedback.php";

        @Override
        protected Integer doInBackground(String... strings) {

            try {

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(PLAIN, strings[0]);

                String uri = assembleUri(PATH);
                Log.e("API", "Url: " + uri);

                Request request = new Request.Builder()
                        .url(uri)
                        .post(body)
                        .build();

                // execute() blocks until the server answers, which is allowed only because this
                // runs in doInBackground.
                Response response = client.newCall(request).execute();

                int code = response.code();
                // Only the status code is read, so the response is closed at once to release its
                // connection.
                response.close();
                return code;

            } catch (Exception e) {
                e.printStackTrace();
                // Returning null instead of a number lets callers tell a failed request from any
                // real HTTP status.
                return null;
            }
        }
    }
}
