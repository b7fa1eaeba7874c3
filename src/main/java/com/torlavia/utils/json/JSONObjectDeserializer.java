/*
 * Converts the JSON object at the parser's position into an org.json JSONObject. It reads
 * field-name and value pairs, and hands array values to JSONArrayDeserializer and nested objects
 * to a recursive call.
 */
package com.torlavia.utils.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectDeserializer
    extends
      StdDeserializer<JSONObject> {
  private static final long serialVersionUID = 1L;

  /**
   * Shared stateless instance; JSONArrayDeserializer uses it for object elements.
   */
  public static final JSONObjectDeserializer instance = new JSONObjectDeserializer();

  public JSONObjectDeserializer() {
    super(JSONObject.class);
  }

  @Override
  public JSONObject deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
      JsonProcessingException {
    JSONObject ob = new JSONObject();

    // Requires that we are either at START_OBJECT (returned earlier), or FIELD_NAME
    JsonToken t = jp.getCurrentToken();
    if (t == JsonToken.START_OBJECT) {
      t = jp.nextToken();
    }

    // Runs while the current token is a field name and stops on the first token that is not,
    // normally END_OBJECT. That token is left current, which is what callers expect when they
    // advance. An empty object returns an empty JSONObject.
    for (; t == JsonToken.FIELD_NAME; t = jp.nextToken()) {
      // Got property?
      String fieldName = jp.getCurrentName();
      t = jp.nextToken(); // move to value

      try {
        switch (t) {
          case START_ARRAY:
            // The array deserializer returns with END_ARRAY current, and the loop's nextToken then
            // moves on to the next field name.
            ob.put(fieldName, JSONArrayDeserializer.instance.deserialize(jp, ctxt));
            break;
          case START_OBJECT:
            ob.put(fieldName, deserialize(jp, ctxt));
            break;
          case VALUE_STRING:
            ob.put(fieldName, jp.getText());
            break;
          case VALUE_NULL:
            // Uses the sentinel because JSONObject.put with a null value removes the key rather
            // than storing it.
            ob.put(fieldName, JSONObject.NULL);
            break;
          case VALUE_TRUE:
            ob.put(fieldName, Boolean.TRUE);
            break;
          case VALUE_FALSE:
            ob.put(fieldName, Boolean.FALSE);
            break;
          case VALUE_NUMBER_INT:
            // org.json rejects non-finite numbers with JSONException, which is caught below.
            ob.put(fieldName, jp.getNumberValue());
            break;
          case VALUE_NUMBER_FLOAT:
            ob.put(fieldName, jp.getNumberValue());
            break;
          case VALUE_EMBEDDED_OBJECT:
            ob.put(fieldName, jp.getEmbeddedObject());
            break;
          default:
            throw ctxt.mappingException("Urecognized or unsupported JsonToken type: " + t);
        }
      } catch (JSONException je) {
        // Reports org.json failures as Jackson mapping errors, so callers only deal with Jackson
        // exceptions.
        throw ctxt.mappingException("Failed to construct JSONObject: " + je.getMessage());
      }
    }
    return ob;
  }
}
