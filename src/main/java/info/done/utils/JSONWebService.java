package info.done.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.torlavia.utils.json.JSONArrayDeserializer;
import com.torlavia.utils.json.JSONObjectDeserializer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking JSON requests: call them off the main thread. Network and HTTP failures throw
 * IOException; a reply that is not a JSON object throws JSONException.
 */
public class JSONWebService {

    private static final ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
            .addDeserializer(JSONObject.class, JSONObjectDeserializer.instance)
            .addDeserializer(JSONArray.class, JSONArrayDeserializer.instance));

    /**
     * GETs url with the given request headers (may be null) and parses the reply.
     */
    public static JSONObject requestJSONObjectSync(String url, Map<String, String> headers) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return mapper.readValue(in, JSONObject.class);
            } catch (JsonProcessingException x) {
                throw new JSONException("Invalid JSON from " + url + ": " + x.getOriginalMessage());
            }
        } finally {
            connection.disconnect();
        }
    }
}
