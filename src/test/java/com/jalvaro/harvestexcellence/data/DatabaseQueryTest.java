/*
 * Exercises DatabaseQuery on a database from DatabaseOpenHelper, filling tables with raw rows and
 * reading them back through the query methods. Each test inserts only the rows it needs through
 * insert or question, so results depend on nothing but those rows. The saved-settings test mixes a
 * row written by putSavedSetting with rows written by hand, to see how malformed columns are read.
 */
package com.jalvaro.harvestexcellence.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.jalvaro.harvestexcellence.data.model.Parameter;
import com.jalvaro.harvestexcellence.data.model.ParameterValue;
import com.jalvaro.harvestexcellence.data.model.Question;
import com.jalvaro.harvestexcellence.data.model.SavedSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseQueryTest {

    private SQLiteDatabase db;
    private DatabaseQuery query;

    @Before
    public void setUp() {
        // A new helper and writable connection for each test; query shares this connection, and
        // tearDown closes it.
        db = new DatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        query = new DatabaseQuery(db);
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Takes alternating column names and values and stores every value as its String.valueOf text,
     * so 1 becomes "1". An odd-length list throws on the missing value, and insertOrThrow makes a
     * rejected row fail the test instead of being skipped.
     */
    private void insert(String table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        db.insertOrThrow(table, null, values);
    }

    private void question(int id, String text, String ids, int problemGroupId) {
        insert("question", "id", id, "`order`", id, "text", text, "parameterValues_ids", ids, "problemGroup_id", problemGroupId, "productLine_id", 1);
    }

    @Test
    public void listsByIdsFollowTheOrderOfTheIds() {
        insert("parameter", "id", 1, "`order`", 1, "groupId", 1, "name", "a", "fieldType", "combo", "language_id", 1);
        insert("parameter", "id", 2, "`order`", 2, "groupId", 1, "name", "b", "fieldType", "combo", "language_id", 1);
        insert("parameterValue", "id", 5, "`order`", 1, "value", "x", "parameter_id", 1);
        insert("parameterValue", "id", 9, "`order`", 2, "value", "y", "parameter_id", 1);
        List<Integer> parameterIds = new ArrayList<>();
        // Id 7 has no row, so the result holds only 2 and 1, in the order the ids were asked for
        // rather than by order column or id.
        for (Parameter p : query.getParameters(Arrays.asList(2, 7, 1))) {
            parameterIds.add(p.getId());
        }
        assertEquals(Arrays.asList(2, 1), parameterIds);
        List<Integer> valueIds = new ArrayList<>();
        // Values 9 and 5 come back as 9, 5 although 5 has the lower order, again following the
        // requested ids.
        for (ParameterValue v : query.getParameterValues(Arrays.asList(9, 5))) {
            valueIds.add(v.getId());
        }
        assertEquals(Arrays.asList(9, 5), valueIds);
    }

    @Test
    public void questionsMatchWholeParameterValueIdsAndSkipBadOnes() {
        insert("problemGroup", "id", 100, "`order`", 1, "name", "Losses", "language_id", 1);
        insert("problemGroup", "id", 200, "`order`", 2, "name", "Quality", "language_id", 1);
        question(1, "Lists 12 and 40", "[12,40]", 100);
        question(2, "Lists 2", "[2]", 100);
        question(3, "", "[2]", 100);
        question(4, "Bad ids", "[2,x]", 100);
        question(5, "Other group", "[40]", 200);

        List<String> texts = new ArrayList<>();
        for (Question q : query.getQuestions(100, 1, Arrays.asList(2))) {
            texts.add(q.getText());
        }
        assertEquals(Arrays.asList("Lists 2"), texts);
        // Id 12 appears only in question 1, so one group; 40 is in questions 1 and 5 of groups 100
        // and 200, so two; no question lists 4, and an empty id list finds no group.
        assertEquals(1, query.getProblemGroups(1, Arrays.asList(12)).size());
        assertEquals(2, query.getProblemGroups(1, Arrays.asList(40)).size());
        assertTrue(query.getProblemGroups(1, Arrays.asList(4)).isEmpty());
        assertTrue(query.getProblemGroups(1, new ArrayList<Integer>()).isEmpty());
    }

    @Test
    public void savedSettingsReadBackWholeAndBadRowsAreSkipped() throws Exception {
        // Created at 1500000000000 ms, which getCreatedId reads back as 1500000000, the time in
        // whole seconds.
        SavedSetting saved = new SavedSetting(new Date(1500000000000L), "Mine", 21, 61);
        saved.setParameterIds(Arrays.asList(31, 32));
        saved.setParameterValueIds(Arrays.asList(61, 43));
        saved.setRecommended(new JSONArray("[{\"label\":\"Rotor\",\"value\":\"950\"}]"));
        saved.setMySetup(new JSONArray("[{\"label\":\"Rotor\",\"value\":\"900\"}]"));
        saved.setOptimization(new JSONArray("[{\"question_id\":71}]"));
        query.putSavedSetting(saved);
        // Old stores an empty optimization string and Broken has unreadable recommended JSON.
        // Broken is dropped from the result, while Old reads back with a zero-length optimization
        // array.
        insert("savedSettings", "created", 1, "name", "Old", "model_id", 21, "parameter_ids", "31", "parameterValue_ids", "61",
                "setting_id", 61, "recommended", "[]", "mySetup", "[]", "optimization", "");
        insert("savedSettings", "created", 2, "name", "Broken", "model_id", 21, "parameter_ids", "31", "parameterValue_ids", "61",
                "setting_id", 61, "recommended", "not json", "mySetup", "[]");

        List<SavedSetting> all = query.getSavedSettings();
        assertEquals(2, all.size());
        SavedSetting back = all.get(0);
        assertEquals("Mine", back.getName());
        assertEquals(1500000000, back.getCreatedId());
        assertEquals(21, back.getModelId());
        assertEquals(61, back.getSettingId());
        assertEquals(Arrays.asList(31, 32), back.getParameterIds());
        assertEquals(Arrays.asList(61, 43), back.getParameterValueIds());
        assertEquals("900", back.getMySetup().getJSONObject(0).getString("value"));
        assertEquals("950", back.getRecommended().getJSONObject(0).getString("value"));
        assertEquals(71, back.getOptimization().getJSONObject(0).getInt("question_id"));
        assertEquals(0, all.get(1).getOptimization().length());
    }
}
