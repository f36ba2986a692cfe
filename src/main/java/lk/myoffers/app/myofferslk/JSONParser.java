/*
 * Makes one blocking HTTP call. It form-encodes the parameters once, then sends them as the body
 * for POST or as the query string otherwise. It reads the whole reply and parses it as JSON. Any
 * failure is logged and turned into an empty JSONObject, so callers never get null and should read
 * fields with the opt methods.
 */
package lk.myoffers.app.myofferslk;

import android.util.Log;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * Sends form-encoded parameters by GET or POST and parses the reply as a JSON object.
 */
public class JSONParser {

    /**
     * Returns an empty JSONObject when the request or the parse fails.
     */
    public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
        try {
            String query = URLEncodedUtils.format(params, "utf-8");
            HttpURLConnection conn;
            // Any other method string, including a lower-case "post", is sent as GET.
            if (method.equals("POST")) {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            } else {
                conn = (HttpURLConnection) new URL(url + "?" + query).openConnection();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with newlines before parsing. An error status makes
                // getInputStream throw, which also ends in the empty object.
                sb.append(line).append("\n");
            }
            reader.close();
            conn.disconnect();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.e("JSON Parser", "Error in request or parsing " + e.toString());
            return new JSONObject();
        }
    }
}
