/*
 * Converts the JSON array at the parser's position into an org.json JSONArray. Nested arrays
 * recurse into this class, and nested objects go through JSONObjectDeserializer.
 */
package com.torlavia.utils.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONArrayDeserializer
        extends StdDeserializer<JSONArray> {
    private static final long serialVersionUID = 1L;

    /**
     * Shared stateless instance; JSONObjectDeserializer also uses it for array-valued fields.
     */
    public static final JSONArrayDeserializer instance = new JSONArrayDeserializer();

    public JSONArrayDeserializer() {
        super(JSONArray.class);
    }

    /**
     * Precondition: the parser is on START_ARRAY. Each nested call consumes its own END_ARRAY, so
     * this loop returns only on the end of its own array.
     */
    @Override
    public JSONArray deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        JSONArray array = new JSONArray();
        while (true) {
            // If the stream ends early, nextToken returns null and the switch below throws
            // NullPointerException.
            JsonToken t = jp.nextToken();
            if (t == JsonToken.END_ARRAY) {
                return array;
            }
            switch (t) {
                case START_ARRAY:
                    array.put(deserialize(jp, ctxt));
                    break;
                case START_OBJECT:
                    // The current token is START_OBJECT, which the object deserializer steps past
                    // itself. It returns with END_OBJECT current, so the next nextToken here reads
                    // the following element.
                    array.put(JSONObjectDeserializer.instance.deserialize(jp, ctxt));
                    break;
                case VALUE_STRING:
                    array.put(jp.getText());
                    break;
                case VALUE_NULL:
                    // JSON null is stored as the JSONObject.NULL sentinel, not as Java null.
                    array.put(JSONObject.NULL);
                    break;
                case VALUE_TRUE:
                    array.put(Boolean.TRUE);
                    break;
                case VALUE_FALSE:
                    array.put(Boolean.FALSE);
                    break;
                case VALUE_NUMBER_INT:
                    // Stores whatever boxed Number the parser chose for the literal, without
                    // converting it.
                    array.put(jp.getNumberValue());
                    break;
                case VALUE_NUMBER_FLOAT:
                    array.put(jp.getNumberValue());
                    break;
                case VALUE_EMBEDDED_OBJECT:
                    array.put(jp.getEmbeddedObject());
                    break;
                // Tokens such as FIELD_NAME or END_OBJECT cannot appear directly inside an array,
                // so they end up here.
                default:
                    throw ctxt.mappingException("Unrecognized or unsupported JsonToken type: " + t);
            }
        }
    }
}
