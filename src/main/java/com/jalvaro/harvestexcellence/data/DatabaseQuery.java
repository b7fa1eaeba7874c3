/*
 * Maps rows of a local SQLite database into the app's model objects, and writes and deletes saved
 * settings. Each method runs one query on the database handed to the constructor, walks the
 * cursor, builds objects from the columns by position, and closes the cursor before returning.
 * Single lookups return null when nothing matches, and list lookups return an empty list. Some
 * lookups chain: a language is found through its region name, and problem groups and questions are
 * filtered by product line and by parameter value ids stored as JSON text in each question row.
 * Rows whose stored JSON or numbers fail to parse are dropped without failing the whole call.
 */
package com.jalvaro.harvestexcellence.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalvaro.harvestexcellence.data.model.Answer;
import com.jalvaro.harvestexcellence.data.model.Language;
import com.jalvaro.harvestexcellence.data.model.Model;
import com.jalvaro.harvestexcellence.data.model.Parameter;
import com.jalvaro.harvestexcellence.data.model.ParameterValue;
import com.jalvaro.harvestexcellence.data.model.ProblemGroup;
import com.jalvaro.harvestexcellence.data.model.Question;
import com.jalvaro.harvestexcellence.data.model.Region;
import com.jalvaro.harvestexcellence.data.model.SavedSetting;
import com.jalvaro.harvestexcellence.data.model.Setting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class DatabaseQuery {

    /**
     * Owned by the caller. Nothing in this class opens, closes or begins a transaction on it, so
     * any instance can serve calls in any order.
     */
    private SQLiteDatabase db;

    public DatabaseQuery(SQLiteDatabase db) {
        this.db = db;
    }

    //////////// Region ////////////
    public List<Region> getRegions() {
        List<Region> data = new ArrayList<>();
        // The SQL sorts regions by name, so callers get them alphabetically in the database's text
        // collation.
        Cursor cursor = db.query("region", new String[]{"id", "name"}, null, null, null, null, "name");
        while (cursor.moveToNext()) {
            data.add(new Region(cursor.getInt(0), cursor.getString(1)));
        }
        cursor.close();
        return data;
    }

    public Region getRegion(int regionId) {
        Region data = null;
        // With the limit of one, the loop runs at most once. If no region has this id, the loop
        // never runs and null comes back.
        Cursor cursor = db.query("region", new String[]{"id", "name"}, "id = ?", new String[]{String.valueOf(regionId)}, null, null, null, "1");
        while (cursor.moveToNext()) {
            data = new Region(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();
        return data;
    }

    public Region getRegion(String regionName) {
        Region data = null;
        // Matches the name column as given. When no row matches, it returns null, and getLanguage
        // relies on that null to stop early.
        Cursor cursor = db.query("region", new String[]{"id", "name"}, "name = ?", new String[]{regionName}, null, null, null, "1");
        while (cursor.moveToNext()) {
            data = new Region(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();
        return data;
    }

    //////////// Language ////////////
    public List<Language> getLanguages(int region_id) {
        List<Language> data = new ArrayList<>();
        // Returns only the languages of the one region, sorted by name.
        Cursor cursor = db.query("language",
                new String[]{"id", "code", "name", "isDefaultLanguage", "region_id"},
                "region_id = ?",
                new String[]{String.valueOf(region_id)},
                null,
                null,
                "name");
        while (cursor.moveToNext()) {
            // The flag is stored as an integer, and any positive value counts as default: 1 gives
            // true and 0 gives false.
            boolean isDefaultLanguage = cursor.getInt(3) > 0;
            data.add(new Language(cursor.getInt(0), cursor.getString(1), cursor.getString(2), isDefaultLanguage, cursor.getInt(4)));
        }
        cursor.close();
        return data;
    }

    public Language getLanguage(String regionName, String languageCode) {
        // The lookup takes two steps because the language table holds only region_id: the region
        // name is resolved to its id first.
        Region region = getRegion(regionName);
        if (region == null) {
            return null;
        }

        Language data = null;
        // Both conditions must hold, so a code that exists only under another region still gives
        // null.
        Cursor cursor = db.query("language",
                new String[]{"id", "code", "name", "isDefaultLanguage", "region_id"},
                "region_id = ? AND code = ?",
                new String[]{String.valueOf(region.getId()), languageCode},
                null,
                null,
                null,
                "1");
        while (cursor.moveToNext()) {
            boolean isDefaultLanguage = cursor.getInt(3) > 0;
            data = new Language(cursor.getInt(0), cursor.getString(1), cursor.getString(2), isDefaultLanguage, cursor.getInt(4));
        }
        cursor.close();
        return data;
    }

    //////////// Model ////////////
    public List<Model> getModels(int language_id) {
        List<Model> data = new ArrayList<>();

        // The join is there only for the ORDER BY on productLine columns; no productLine column is
        // read back.
        String joinedTable = "model";
        joinedTable += " INNER JOIN productLine ON ";
        joinedTable += "productLine.id = model.productLine_id";
        // Backticks quote order, an SQL keyword, so it can name a column. The language filter goes
        // through a subquery on productLine. Rows sort by product line position, then by model
        // position inside it, with array_index breaking ties at each level.
        Cursor cursor = db.query(joinedTable,
                new String[]{
                        "model.id",
                        "model.`order`",
                        "model.name",
                        "model.text",
                        "model.imageCode",
                        "model.productLine_id"
                },
                "productLine_id IN (SELECT id FROM productLine WHERE language_id = ?)",
                new String[]{String.valueOf(language_id)},
                null,
                null,
                "productLine.`order`, productLine.`array_index`, model.`order`, model.`array_index`");

        while (cursor.moveToNext()) {

            // Columns are read by their index in the projection above, so any change to that array
            // must be matched here.
            data.add(new Model(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5)));
        }
        cursor.close();
        return data;
    }

    public Model getModel(int modelId) {
        Model data = null;
        // Looks the model up by its id with a limit of one, and returns null when no row has that
        // id.
        Cursor cursor = db.query("model",
                new String[]{"id", "`order`", "name", "text", "imageCode", "productLine_id"},
                "id = ?",
                new String[]{String.valueOf(modelId)},
                null,
                null,
                null,
                "1");
        while (cursor.moveToNext()) {
            data = new Model(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5));
        }
        cursor.close();
        return data;
    }

    //////////// Parameter ////////////
    public List<Parameter> getParameters(int language_id) {
        List<Parameter> data = new ArrayList<>();
        // Sorts by group first and then by order within the group, so parameters of one group stay
        // together.
        Cursor cursor = db.query("parameter",
                new String[]{"id", "`order`", "groupId", "name", "fieldType", "imageCode", "isHighlightTitle", "type", "language_id"},
                "language_id = ?",
                new String[]{String.valueOf(language_id)},
                null,
                null,
                "groupID, `order`");
        while (cursor.moveToNext()) {
            boolean isHighlightTitle = cursor.getInt(6) > 0;
            data.add(new Parameter(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), isHighlightTitle, cursor.getString(7), cursor.getInt(8)));
        }
        cursor.close();
        return data;
    }

    public List<Parameter> getParameters(final List<Integer> ids) {
        List<Parameter> data = new ArrayList<>();

        // An empty list would give the clause id IN (), so the method returns the empty list
        // without running a query.
        if(!ids.isEmpty()) {
            // The ids are joined straight into the clause: [7, 3, 5] becomes id IN (7,3,5). The
            // SQL ordering here is then replaced by the sort below.
            Cursor cursor = db.query("parameter",
                    new String[]{"id", "`order`", "groupId", "name", "fieldType", "imageCode", "isHighlightTitle", "type", "language_id"},
                    "id IN (" + StringUtils.join(ids, ',') + ")",
                    null,
                    null,
                    null,
                    "groupID, `order`");
            while (cursor.moveToNext()) {
                boolean isHighlightTitle = cursor.getInt(6) > 0;
                data.add(new Parameter(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), isHighlightTitle, cursor.getString(7), cursor.getInt(8)));
            }
            cursor.close();
            // Reorders the rows to follow the caller's list. With ids [7, 3, 5], the positions 0,
            // 1 and 2 give the result 7, 3, 5 whatever order SQL returned. An id repeated in the
            // list still yields one row, and an id with no row is simply absent.
            Collections.sort(data, new Comparator<Parameter>() {
                @Override
                public int compare(Parameter x, Parameter y) {
                    return ids.indexOf(x.getId()) - ids.indexOf(y.getId());
                }
            });
        }
        return data;
    }

    /**
     * Get the ids of the crop settings of a product line
     *
     * @param productLine_id
     * @return list of setting ids
     */
    @Deprecated
    private List<Integer> getProductLineCropParameterIds(int productLine_id) {
        List<Integer> data = new ArrayList<>();
        // Selects the settings of the product line whose parameter value has type CropValue,
        // ordered by the setting's own order.
        Cursor cursor = db.query("settings",
                new String[]{"id"},
                "productLine_id = ? AND parameterValueId IN (select id from parametervalue where type='CropValue')",
                new String[]{String.valueOf(productLine_id)},
                null,
                null,
                "`order`");
        while (cursor.moveToNext()) {
            data.add(cursor.getInt(0));
        }
        cursor.close();
        return data;
    }


    //////////// Settings ////////////
    public List<ParameterValue> getProductLineSettingsParameterValues(int productLine_id) {
        List<ParameterValue> data = new ArrayList<>();

        // Each result combines a settings row with the parameter value it points to. The returned
        // ParameterValue carries the setting's id, order and name, not those of the parameter
        // value; only imageCode, type and parameter_id come from parametervalue.
        String joinedTable = "settings";
        joinedTable += " INNER JOIN parametervalue ON ";
        joinedTable += "settings.parameterValueId = parametervalue.id";
        // Keeps only the settings of this product line that point at a CropValue parameter value,
        // ordered by setting order and then by array_index.
        Cursor cursor = db.query(joinedTable,
                new String[]{
                        "settings.id",
                        "settings.`order`",
                        "settings.name",
                        "parametervalue.imageCode",
                        "parametervalue.type",
                        "parametervalue.parameter_id",
                },
                "productLine_id = ? AND parameterValueId IN (select id from parametervalue where type='CropValue')",
                new String[]{
                        String.valueOf(productLine_id)
                },
                null,
                null,
                "settings.`order`, settings.array_index");

        while (cursor.moveToNext()) {
            // capitalizeFully lowercases each word and capitalizes its first letter, so a stored
            // name such as SPRING WHEAT comes out as Spring Wheat.
            data.add(new ParameterValue(cursor.getInt(0), cursor.getInt(1), WordUtils.capitalizeFully(cursor.getString(2)), cursor.getString(3), cursor.getString(4), cursor.getInt(5)));
        }
        cursor.close();
        return data;
    }

    //////////// ParameterValue ////////////
    public List<ParameterValue> getParameterValues(final List<Integer> ids) {
        List<ParameterValue> data = new ArrayList<>();
        // Uses the same empty-list guard as getParameters(List), so an empty list returns at once
        // with no query.
        if(!ids.isEmpty()) {
            Cursor cursor = db.query("parameterValue",
                    new String[]{"id", "`order`", "value", "imageCode", "type", "parameter_id"},
                    "id IN (" + StringUtils.join(ids, ',') + ")",
                    null,
                    null,
                    null,
                    "`order`");
            while (cursor.moveToNext()) {
                data.add(new ParameterValue(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5)));
            }
            cursor.close();
            // As in getParameters(List), the result follows the order of the caller's ids, not the
            // order column used in the SQL.
            Collections.sort(data, new Comparator<ParameterValue>() {
                @Override
                public int compare(ParameterValue x, ParameterValue y) {
                    return ids.indexOf(x.getId()) - ids.indexOf(y.getId());
                }
            });
        }

        return data;
    }

    public List<ParameterValue> getParameterValues(int parameter_id) {
        List<ParameterValue> data = new ArrayList<>();
        // Returns all values of one parameter, sorted by their order column; an unknown parameter
        // id gives an empty list.
        Cursor cursor = db.query("parameterValue",
                new String[]{"id", "`order`", "value", "imageCode", "type", "parameter_id"},
                "parameter_id = ?",
                new String[]{String.valueOf(parameter_id)},
                null,
                null,
                "`order`");
        while (cursor.moveToNext()) {
            data.add(new ParameterValue(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5)));
        }
        cursor.close();
        return data;
    }

    public ParameterValue getParameterValue(int parameterValueId) {
        ParameterValue data = null;
        // No limit is set, so if several rows matched, each would overwrite data and the last one
        // read would be returned. No match gives null.
        Cursor cursor = db.query("parameterValue",
                new String[]{"id", "`order`", "value", "imageCode", "type", "parameter_id"},
                "id = ?",
                new String[]{String.valueOf(parameterValueId)},
                null,
                null,
                "`order`");
        while (cursor.moveToNext()) {
            data = new ParameterValue(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5));
        }
        cursor.close();
        return data;
    }


    //////////// Settings ////////////
    public Setting getSetting(int productLine_id, int settingId) {
        Setting data = null;
        // Both the product line and the setting id must match, so a setting id that belongs to
        // another product line gives null.
        Cursor cursor = db.query("settings",
                new String[]{"id", "`order`", "name", "parameterValueId", "tableLines_json", "productLine_id"},
                "productLine_id = ? AND id = ?",
                new String[]{String.valueOf(productLine_id), String.valueOf(settingId)},
                null,
                null,
                null,
                "1");
        while (cursor.moveToNext()) {
            try {
                // When this constructor throws, data stays null, and the caller gets the same null
                // as for a missing setting.
                data = new Setting(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getInt(5));
            } catch (JSONException e) {
                // Invalid table lines JSON, setting is skipped
            }
        }
        cursor.close();
        return data;
    }

    public ParameterValue getSettingParameterValue(int settingId) {
        ParameterValue data = null;

        // Uses the same join and CropValue filter as getProductLineSettingsParameterValues, but
        // for one setting id. A setting whose value is not of type CropValue gives null.
        String joinedTable = "settings";
        joinedTable += " INNER JOIN parametervalue ON ";
        joinedTable += "settings.parameterValueId = parametervalue.id";
        Cursor cursor = db.query(joinedTable,
                new String[]{
                        "settings.id",
                        "settings.`order`",
                        "settings.name",
                        "parametervalue.imageCode",
                        "parametervalue.type",
                        "parametervalue.parameter_id",
                },
                "settings.id = ? AND parameterValueId IN (select id from parametervalue where type='CropValue')",
                new String[]{
                        String.valueOf(settingId)
                },
                null,
                null,
                "settings.`order`, settings.array_index");
        while (cursor.moveToNext()) {
            // Each row overwrites data, so only the last row read is returned. Its name is
            // capitalized the same way as in the list method.
            data = new ParameterValue(cursor.getInt(0), cursor.getInt(1), WordUtils.capitalizeFully(cursor.getString(2)), cursor.getString(3), cursor.getString(4), cursor.getInt(5));
        }

        cursor.close();
        return data;
    }

    ////////// ProblemGroup ////////////
    public List<ProblemGroup> getProblemGroups(int productLineId, List<Integer> parameterValueIds) {
        List<ProblemGroup> data = new ArrayList<>();

        // Without ids there is nothing to match, so no query runs and the list stays empty. This
        // also avoids building an empty OR group below.
        if (!parameterValueIds.isEmpty()) {
            String joinedTable = "problemGroup";
            joinedTable += " INNER JOIN question ON ";
            joinedTable += "problemGroup.id = question.problemGroup_id";

            // Match ids inside the stored JSON array of parameter value ids
            List<String> whereFilters = new ArrayList<>();
            for (int id : parameterValueIds) {
                // trim strips bracket characters from both ends, and commas are then added around
                // the result. Stored [3,12,40] becomes ,3,12,40, which the pattern %,12,% matches
                // but %,1,% and %,4,% do not. Wrapping each id in commas stops one id from
                // matching inside another.
                whereFilters.add("(',' || trim(question.parameterValues_ids, '[]') || ',') LIKE '%," + id + ",%'");
            }

            // The filters are joined with OR, so a question that matches any one id counts.
            // Grouping by problemGroup.id folds several matching questions into one row per group,
            // and the rows are then sorted by the group's order.
            Cursor cursor = db.query(joinedTable,
                    new String[]{
                            "problemGroup.id",
                            "problemGroup.`order`",
                            "problemGroup.name",
                            "problemGroup.imageCode",
                            "problemGroup.type",
                            "problemGroup.language_id"
                    },
                    "question.productLine_id = ? AND (" + StringUtils.join(whereFilters, " OR ") + ")",
                    new String[]{String.valueOf(productLineId)},
                    "problemGroup.id",
                    null,
                    "problemGroup.`order`");
            while (cursor.moveToNext()) {
                data.add(new ProblemGroup(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5)));
            }
            cursor.close();
        }
        return data;
    }

    ////////// Question ////////////
    public List<Question> getQuestions(int problemGroupId, int productLineId, List<Integer> parameterValueIds) {
        List<Question> data = new ArrayList<>();

        if (!parameterValueIds.isEmpty()) {
            String joinedTable = "question";
            joinedTable += " INNER JOIN problemGroup ON ";
            joinedTable += "problemGroup.id = question.problemGroup_id";

            // Match ids inside the stored JSON array of parameter value ids
            List<String> whereFilters = new ArrayList<>();
            // Uses the same comma-wrapped match as getProblemGroups, so a question is kept when
            // its stored list holds at least one of the given ids.
            for (int id : parameterValueIds) {
                whereFilters.add("(',' || trim(question.parameterValues_ids, '[]') || ',') LIKE '%," + id + ",%'");
            }

            // The join brings in the problem group's imageCode, which each Question receives as
            // its last constructor argument.
            Cursor cursor = db.query(joinedTable,
                    new String[]{
                            "question.id",
                            "question.`order`",
                            "question.text",
                            "question.parameterValues_ids",
                            "question.problemGroup_id",
                            "question.productLine_id",
                            "problemGroup.imageCode"
                    },
                    "question.problemGroup_id = ? AND question.productLine_id = ? AND (" + StringUtils.join(whereFilters, " OR ") + ")",
                    new String[]{String.valueOf(problemGroupId), String.valueOf(productLineId)},
                    null,
                    null,
                    "question.`order`");
            while (cursor.moveToNext()) {
                try {
                    String text = cursor.getString(2);
                    // Rows with null or empty text are dropped before any JSON parsing, so they
                    // never reach the Question constructor.
                    if (!TextUtils.isEmpty(text)) {
                        // Parses the stored parameterValues_ids text as a JSON array. A malformed
                        // value throws, and only this row is skipped.
                        data.add(new Question(cursor.getInt(0), cursor.getInt(1), text, new JSONArray(cursor.getString(3)), cursor.getInt(4), cursor.getInt(5), cursor.getString(6)));
                    }
                } catch (JSONException e) {
                    // Invalid parameter value ids JSON, question is skipped
                }
            }
            cursor.close();
        }
        return data;
    }

    //////////// Answer ////////////
    public List<Answer> getAnswers(int questionId) {
        List<Answer> data = new ArrayList<>();
        // Returns the answers of one question, sorted by their order column.
        Cursor cursor = db.query("answer",
                new String[]{"id", "`order`", "text", "imgUrl", "question_id"},
                "question_id = ?",
                new String[]{String.valueOf(questionId)},
                null,
                null,
                "`order`");
        while (cursor.moveToNext()) {
            data.add(new Answer(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4)));
        }
        cursor.close();
        return data;
    }

    //////////// Answers of a region ////////////
    public List<Answer> getAnswers(String regionName) {
        List<Answer> data = new ArrayList<>();

        // The joins walk from answer to question, product line, language and region, so that
        // answers can be selected by region name. Each piece ends with a space so the concatenated
        // string forms valid SQL.
        String joinedTable = "answer ";
        joinedTable += "INNER JOIN question ON ";
        joinedTable += "answer.question_id = question.id ";
        joinedTable += "INNER JOIN productLine ON ";
        joinedTable += "question.productLine_id = productLine.id ";
        joinedTable += "INNER JOIN language ON ";
        joinedTable += "productLine.language_id = language.id ";
        joinedTable += "INNER JOIN region ON ";
        joinedTable += "language.region_id = region.id ";
        // Sorts by answer.order only, so answers of different questions are interleaved by their
        // order values rather than grouped by question. String.valueOf turns a null name into the
        // text null, which is then matched like any other name.
        Cursor cursor = db.query(joinedTable,
                new String[]{
                        "answer.id",
                        "answer.`order`",
                        "answer.text",
                        "answer.imgUrl",
                        "answer.question_id"
                },
                "region.name = ?",
                new String[]{
                        String.valueOf(regionName)
                },
                null,
                null,
                "answer.`order`");
        while (cursor.moveToNext()) {
            data.add(new Answer(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4)));
        }
        cursor.close();
        return data;
    }

    //////////// Settings ////////////
    public boolean hasSavedSettings() {
        boolean hasSavedSettings = false;
        String table = "savedSettings";
        // Reads at most one row only to learn whether the table holds anything, so getCount is
        // either 0 or 1.
        Cursor cursor = db.query(table,
                new String[]{"created"},
                null,
                null,
                null,
                null,
                null,
                "1");
        if (cursor.getCount() > 0) {
            hasSavedSettings = true;
        }
        cursor.close();
        return hasSavedSettings;
    }

    //////////// SavedSettings ////////////
    public List<SavedSetting> getSavedSettings() {
        List<SavedSetting> data = new ArrayList<>();
        String table = "savedSettings";
        // Sorts rows by name, and saved settings that share a name by their created value.
        Cursor cursor = db.query(table,
                new String[]{
                        "created",
                        "name",
                        "model_id",
                        "parameter_ids",
                        "parameterValue_ids",
                        "setting_id",
                        "recommended",
                        "mySetup",
                        "optimization"
                },
                null,
                null,
                null,
                null,
                "name, created");
        while (cursor.moveToNext()) {
            try {
                // created is the key by which getSavedSetting and deleteSavedSetting find rows.
                data.add(new SavedSetting(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7), cursor.getString(8)));
            } catch (JSONException | NumberFormatException e) {
                // Invalid saved setting data, row is skipped
            }
        }
        cursor.close();
        return data;
    }

    /**
     * Returns null both when no row has this created value and when that row's stored data fails
     * to parse.
     */
    public SavedSetting getSavedSetting(int createdId) {
        SavedSetting data = null;
        String table = "savedSettings";
        Cursor cursor = db.query(table,
                new String[]{
                        "created",
                        "name",
                        "model_id",
                        "parameter_ids",
                        "parameterValue_ids",
                        "setting_id",
                        "recommended",
                        "mySetup",
                        "optimization"
                },
                "created = ?",
                new String[]{
                        String.valueOf(createdId)
                },
                null,
                null,
                null,
                "1");
        while (cursor.moveToNext()) {
            try {
                data = new SavedSetting(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7), cursor.getString(8));
            } catch (JSONException | NumberFormatException e) {
                // Invalid saved setting data, row is skipped
            }
        }
        cursor.close();
        return data;
    }

    public void putSavedSetting(SavedSetting ss) throws SQLException {
        ContentValues values = new ContentValues();
        // With CONFLICT_REPLACE below, a clash on any unique constraint replaces the existing row
        // instead of making the insert fail.
        values.put("created", ss.getCreatedId());
        values.put("name", ss.getName());
        values.put("model_id", ss.getModelId());
        // Id lists are stored as comma-joined text without brackets: [4, 9] becomes 4,9.
        values.put("parameter_ids", StringUtils.join(ss.getParameterIds(), ','));
        values.put("parameterValue_ids", StringUtils.join(ss.getParameterValueIds(), ','));
        values.put("setting_id", ss.getSettingId());
        // These three values are stored as their toString text. getSavedSettings passes the same
        // columns back to the SavedSetting constructor, and that call can throw JSONException or
        // NumberFormatException.
        values.put("recommended", ss.getRecommended().toString());
        values.put("mySetup", ss.getMySetup().toString());
        values.put("optimization", ss.getOptimization().toString());
        // insertWithOnConflict returns -1 on error. That result becomes Android's unchecked
        // SQLException, so a failed save is not silently lost.
        long insert = db.insertWithOnConflict("savedSettings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (insert == -1) {
            throw new SQLException("Error in inserting into savedSettings");
        }
    }

    public void deleteSavedSetting(int creationDate) throws SQLException {
        // Deleting a created value that has no row removes nothing and raises no error. The count
        // of deleted rows is discarded.
        db.delete("savedSettings", "created = ?", new String[]{String.valueOf(creationDate)});
    }

    //////////// Generic ////////////
    public String getGenericString(int language_id, String columnName) {
        String str = null;
        // columnName picks which column of the generic row is read, so each call fetches one text
        // value for the language. Null comes back when the language has no row.
        Cursor cursor = db.query("generic", new String[]{columnName}, "language_id = ?", new String[]{String.valueOf(language_id)}, null, null, null, "1");
        while (cursor.moveToNext()) {
            str = cursor.getString(0);
        }
        cursor.close();
        return str;
    }
}
