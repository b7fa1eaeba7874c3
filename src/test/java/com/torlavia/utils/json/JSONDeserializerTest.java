/*
 * Checks that a reply fetched through JSONWebService.requestJSONObjectSync arrives as org.json
 * values of the expected Java types. Host.serve is given a function returning one fixed body that
 * holds every kind of JSON value, and the assertions walk all of it.
 */
package com.torlavia.utils.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.Host;

import info.done.utils.JSONWebService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONDeserializerTest {

    @Test
    public void serviceRepliesBecomeOrgJsonObjects() throws Exception {
        Host.serve(tree -> "{\"name\": \"CX\", \"count\": 3, \"big\": 12345678901, \"ratio\": 1.5, \"on\": true, \"off\": false,"
                + " \"none\": null, \"empty\": {}, \"nested\": {\"list\": [1, \"two\", 3.5, true, null, [false, []], {\"k\": \"v\"}]}}");
        JSONObject reply = JSONWebService.requestJSONObjectSync(Harvest.WS_URL, null);

        assertEquals("CX", reply.get("name"));
        assertEquals(Integer.valueOf(3), reply.get("count"));
        // 12345678901 is above Integer.MAX_VALUE, so it is expected as a Long, while 3 stays an
        // Integer and 1.5 a Double.
        assertEquals(Long.valueOf(12345678901L), reply.get("big"));
        assertEquals(Double.valueOf(1.5), reply.get("ratio"));
        assertEquals(Boolean.TRUE, reply.get("on"));
        assertEquals(Boolean.FALSE, reply.get("off"));
        // A JSON null must be the JSONObject.NULL sentinel, compared by identity, not Java null.
        assertSame(JSONObject.NULL, reply.get("none"));
        assertEquals(0, reply.getJSONObject("empty").length());

        JSONArray list = reply.getJSONObject("nested").getJSONArray("list");
        // Seven mixed elements: numbers, a string, true, null, an array holding false and an empty
        // array, and an object.
        assertEquals(7, list.length());
        assertEquals(Integer.valueOf(1), list.get(0));
        assertEquals("two", list.get(1));
        assertEquals(Double.valueOf(3.5), list.get(2));
        assertEquals(Boolean.TRUE, list.get(3));
        assertSame(JSONObject.NULL, list.get(4));
        assertEquals(Boolean.FALSE, list.getJSONArray(5).get(0));
        assertEquals(0, list.getJSONArray(5).getJSONArray(1).length());
        assertEquals("v", list.getJSONObject(6).getString("k"));
    }
}
