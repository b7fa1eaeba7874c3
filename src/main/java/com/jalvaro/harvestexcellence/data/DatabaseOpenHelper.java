/*
 * Creates and migrates the app's local SQLite database through Android's SQLiteOpenHelper.
 * onCreate builds the base catalogue tables (region, language, productLine, model, settings,
 * parameter, parameterValue) and indexes on their parent-id columns, then replays onUpgrade one
 * version at a time up to 4, so fresh installs run the same schema steps as upgraded ones.
 * onUpgrade applies, in ascending order, every version block whose number falls inside the
 * old-to-new range. The version 3 and 4 blocks also reset the last-update value in the harvest
 * settings to 0 through DatabaseSync, using the Context kept at construction.
 */
package com.jalvaro.harvestexcellence.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalvaro.harvestexcellence.HarvestActivity;

public class DatabaseOpenHelper extends SQLiteOpenHelper 
{
    /**********************************************************************************************
     * SQLITEOPENHELPER IMPLEMENTATION
     *********************************************************************************************/

    private static final String DATABASE_NAME = "combineapp-tree.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file to choose
     * between onCreate and onUpgrade; onCreate's explicit upgrade chain ends at 4, so that chain
     * and the blocks in onUpgrade both have to match this value.
     */
    public static final int DATABASE_VERSION = 4;

    /**
     * Only makes the DDL strings readable as multi-line text; SQLite treats the newlines as
     * ordinary whitespace.
     */
    private static final String NEWLINE = "\n";
    
    /**
     * Kept because onUpgrade needs it to reach the harvest settings. The helper opens the database
     * lazily, so onCreate and onUpgrade run on the first database access, not in the constructor.
     */
    private Context context;

    public DatabaseOpenHelper(Context context)
    {
        // A null cursor factory gives the default cursors.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs only when no database file exists yet; an existing file at a lower version goes
        // through onUpgrade instead.
        Log.i("HARVEST", "Creating app database " + DATABASE_NAME + " (version " + DATABASE_VERSION + ")");

        /*** REGION TABLE ***********************************************************/

        String sqlCreateRegionTable =
            "CREATE TABLE region (" + NEWLINE +
            "	id INTEGER NOT NULL PRIMARY KEY," + NEWLINE +
            "	name TEXT NOT NULL" + NEWLINE +
            ")";

        /*** LANGUAGE TABLE *********************************************************/

        String sqlCreateLanguageTable =
            "CREATE TABLE language (" + NEWLINE +
            "	id INTEGER NOT NULL PRIMARY KEY," + NEWLINE +
            "	code TEXT NOT NULL," + NEWLINE +
            "	name TEXT NOT NULL," + NEWLINE +
            "	isDefaultLanguage INTEGER DEFAULT 0," + NEWLINE +
            "	region_id INTEGER NOT NULL" + NEWLINE +
            ")";

        /*** PRODUCTLINE TABLE *********************************************************/

        String sqlCreateProductLineTable =
            "CREATE TABLE productLine (" + NEWLINE +
            "	id INTEGER NOT NULL PRIMARY KEY," + NEWLINE +
            " array_index INTEGER NOT NULL," + NEWLINE +
            "	`order` INTEGER," + NEWLINE +
            "	name TEXT NOT NULL," + NEWLINE +
            "	language_id INTEGER NOT NULL" + NEWLINE +
            ")";

        /*** MODEL TABLE ************************************************************/

        String sqlCreateModelTable =
            "CREATE TABLE model (" + NEWLINE +
            "	id INTEGER NOT NULL PRIMARY KEY," + NEWLINE +
            " array_index INTEGER NOT NULL," + NEWLINE +
            "	`order` INTEGER," + NEWLINE +
            "	name TEXT NOT NULL," + NEWLINE +
            "	text TEXT," + NEWLINE +
            "	imageCode TEXT," + NEWLINE +
            "	productLine_id INTEGER NOT NULL" + NEWLINE +
            ")";

        /*** SETTING TABLE **********************************************************/

        String sqlCreateSettingTable =
            "CREATE TABLE settings (" + NEWLINE +
            "	id INTEGER NOT NULL PRIMARY KEY," + NEWLINE +
            " array_index INTEGER NOT NULL," + NEWLINE +
            "	`order` INTEGER," + NEWLINE +
            "	name TEXT NOT NULL," + NEWLINE +
            "	parameterValueId INTEGER," + NEWLINE +
            "	tableLines_json TEXT," + NEWLINE +
            "	productLine_id INTEGER NOT NULL" + NEWLINE +
            ")";

        /*** PARAMETER TABLE ********************************************************/

        String sqlCreateParameterTable =
            "CREATE TABLE parameter (" + NEWLINE +
            "	id INTEGER NOT NULL PRIMARY KEY," + NEWLINE +
            "	`order` INTEGER," + NEWLINE +
            "	groupId INTEGER," + NEWLINE +
            "	name TEXT," + NEWLINE +
            "	fieldType TEXT NOT NULL," + NEWLINE +
            "	imageCode TEXT," + NEWLINE +
            "	isHighlightTitle INTEGER DEFAULT 0," + NEWLINE +
            "	type TEXT," + NEWLINE +
            "	language_id INTEGER NOT NULL" + NEWLINE +
            ")";

        /*** PARAMETERVALUE TABLE ***************************************************/

        String sqlCreateParameterValueTable =
            "CREATE TABLE parameterValue (" + NEWLINE +
            "	id INTEGER NOT NULL PRIMARY KEY," + NEWLINE +
            "	`order` INTEGER," + NEWLINE +
            "	value TEXT," + NEWLINE +
            "	imageCode TEXT," + NEWLINE +
            "	type TEXT," + NEWLINE +
            "	parameter_id INTEGER NOT NULL" + NEWLINE +
            ")";

        /*** INDEXES ****************************************************************/

        String sqlCreateLanguageRegionIndex =
            "CREATE INDEX language_region_id          ON language       (region_id)";
        String sqlCreateProductLineLanguageIndex =
            "CREATE INDEX productLine_language_id     ON productLine    (language_id)";
        String sqlCreateModelProductLineIndex =
            "CREATE INDEX model_productLine_id        ON model          (productLine_id)";
        String sqlCreateSettingsProductLineIndex =
            "CREATE INDEX settings_productLine_id     ON settings       (productLine_id)";
        String sqlCreateParameterLanguageIndex =
            "CREATE INDEX parameter_language_id       ON parameter      (language_id)";
        String sqlCreateParameterValueParameterIndex =
            "CREATE INDEX parameterValue_parameter_id ON parameterValue (parameter_id)";

        /*** CREATION ***************************************************************/

        db.execSQL(sqlCreateRegionTable);
        // No table declares foreign-key constraints; the relations live only in the *_id columns.
        // Because of that, the order in which these tables are created does not matter.
        db.execSQL(sqlCreateLanguageTable);
        db.execSQL(sqlCreateProductLineTable);
        db.execSQL(sqlCreateModelTable);
        db.execSQL(sqlCreateSettingTable);
        db.execSQL(sqlCreateParameterTable);
        db.execSQL(sqlCreateParameterValueTable);

        // Each index needs its table to exist, so the indexes are built after all tables. They
        // cover the child-to-parent id columns, e.g. finding the models of one productLine.
        db.execSQL(sqlCreateLanguageRegionIndex);
        db.execSQL(sqlCreateProductLineLanguageIndex);
        db.execSQL(sqlCreateModelProductLineIndex);
        db.execSQL(sqlCreateSettingsProductLineIndex);
        db.execSQL(sqlCreateParameterLanguageIndex);
        db.execSQL(sqlCreateParameterValueParameterIndex);

        // Some of the features were added after database's initial creation.
        // So let's simulate progressive upgrades to ensure that fresh new installations are up-to-date.
        onUpgrade(db, 1, 2);
        // Each call spans exactly one version, so only one block runs. Tracing (2, 3): oldVersion
        // < 2 is false, the v3 test 2 < 3 && 3 >= 3 is true, and 2 < 4 && 3 >= 4 is false. The
        // order matters because v3 alters the savedSettings table that v2 creates.
        onUpgrade(db, 2, 3);
        // This step also resets the last-update setting, as v3 does, so a fresh install writes
        // that value as well.
        onUpgrade(db, 3, 4);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // A jump of several versions passes every block whose test holds; from 1 to 4 all three
        // run in order, from 3 to 4 only the v4 block.
        Log.i("HARVEST", "Upgranding app database " + DATABASE_NAME + " (from version " + oldVersion + " to " + newVersion + ")...");

        /*** DB VERSION 2 ***********************************************************/

        if (oldVersion < 2 && newVersion >= 2) {
            Log.v("HARVEST", "DB v2: Creating savedSettings table...");

            // The created column doubles as the integer primary key, so saving two rows with the
            // same created value fails with a constraint error. parameter_ids and
            // parameterValue_ids are held as TEXT rather than in a link table.
            String sqlCreateSavedSettingTable =
                "CREATE TABLE savedSettings (" + NEWLINE +
                "	created INTEGER NOT NULL PRIMARY KEY," + NEWLINE +
                "	name TEXT NOT NULL," + NEWLINE +
                "   model_id INTEGER NOT NULL," + NEWLINE +
                "	parameter_ids TEXT," + NEWLINE +
                "	parameterValue_ids TEXT," + NEWLINE +
                "	setting_id INTEGER," + NEWLINE +
                "	recommended TEXT," + NEWLINE +
                "	mySetup TEXT" + NEWLINE +
                ")";

            db.execSQL(sqlCreateSavedSettingTable);
        }

        /*** DB VERSION 3 ***********************************************************/

        if (oldVersion < 3 && newVersion >= 3) {
            Log.v("HARVEST", "DB v3: Creating problemGroup, question and answer tables...");

            // A problemGroup is per language. A question belongs both to a problemGroup and to a
            // productLine, and an answer belongs to a question.
            String sqlCreateProblemGroupTable =
                "CREATE TABLE problemGroup (" + NEWLINE +
                "	id INTEGER NOT NULL PRIMARY KEY," + NEWLINE +
                "	`order` INTEGER," + NEWLINE +
                "	name TEXT NOT NULL," + NEWLINE +
                "	imageCode TEXT," + NEWLINE +
                "	type TEXT," + NEWLINE +
                "	language_id INTEGER NOT NULL" + NEWLINE +
                ")";

            String sqlCreateQuestionTable =
                "CREATE TABLE question (" + NEWLINE +
                "	id INTEGER NOT NULL PRIMARY KEY," + NEWLINE +
                "	`order` INTEGER," + NEWLINE +
                "	text TEXT NOT NULL," + NEWLINE +
                "	parameterValues_ids TEXT," + NEWLINE +
                "	problemGroup_id INTEGER NOT NULL," + NEWLINE +
                "	productLine_id INTEGER NOT NULL" + NEWLINE +
                ")";

            String sqlCreateAnswerTable =
                "CREATE TABLE answer (" + NEWLINE +
                "	id INTEGER NOT NULL PRIMARY KEY," + NEWLINE +
                "	`order` INTEGER," + NEWLINE +
                "	text TEXT NOT NULL," + NEWLINE +
                "	imgUrl TEXT," + NEWLINE +
                "	question_id INTEGER NOT NULL" + NEWLINE +
                ")";

            String sqlCreateProblemGroupLanguageIndex =
                "CREATE INDEX problemGroup_language_id ON problemGroup (language_id)";

            String sqlCreateQuestionProductLineIndex =
                "CREATE INDEX question_productLine_id  ON question     (productLine_id)";

            String sqlCreateAnswerQuestionIndex =
                "CREATE INDEX answer_question_id       ON answer       (question_id)";

            // The tables are created before their indexes, for the same reason as in onCreate.
            db.execSQL(sqlCreateProblemGroupTable);
            db.execSQL(sqlCreateQuestionTable);
            db.execSQL(sqlCreateAnswerTable);

            db.execSQL(sqlCreateProblemGroupLanguageIndex);
            db.execSQL(sqlCreateQuestionProductLineIndex);
            db.execSQL(sqlCreateAnswerQuestionIndex);

            Log.v("HARVEST", "DB v3: Adding optimization field in savedSettings table...");

            // Rows already in savedSettings get NULL in the new column. The v2 block, or an
            // earlier install, guarantees that the table exists by this point.
            String sqlAddSavedSettingOptimizationColumn =
                "ALTER TABLE savedSettings ADD COLUMN optimization TEXT";

            db.execSQL(sqlAddSavedSettingOptimizationColumn);

            Log.v("HARVEST", "DB v3: Forcing data syncing...");
            
            // The reset comes only after the new tables exist. Those tables start empty here,
            // because nothing in this block inserts rows.
            DatabaseSync.setLastUpdate(HarvestActivity.getHarvestSettingsFromContext(context), 0); // force data sync
        }

        /*** DB VERSION 4 ***********************************************************/

        if (oldVersion < 4 && newVersion >= 4) {
            Log.v("HARVEST", "DB v4: Creating generic table...");

            // language_id is the primary key, so the table holds at most one row of URLs and
            // privacy text per language.
            String sqlCreateGenericTable =
                "CREATE TABLE generic (" + NEWLINE +
                "	language_id INTEGER NOT NULL PRIMARY KEY," + NEWLINE +
                "	contactUsUrl TEXT," + NEWLINE +
                "	dealerLocatorUrl TEXT," + NEWLINE +
                "	privacyText TEXT" + NEWLINE +
                ")";

            db.execSQL(sqlCreateGenericTable);

            Log.v("HARVEST", "DB v4: Forcing data syncing...");
            
            // On an upgrade from 2 or lower this repeats the v3 reset with the same 0. The second
            // write changes nothing further.
            DatabaseSync.setLastUpdate(HarvestActivity.getHarvestSettingsFromContext(context), 0); // force data sync
        }
    }
}
