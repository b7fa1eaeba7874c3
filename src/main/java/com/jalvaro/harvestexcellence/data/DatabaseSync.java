package com.jalvaro.harvestexcellence.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jalvaro.harvestexcellence.Harvest;
import com.jalvaro.harvestexcellence.HarvestActivity;

import info.done.utils.JSONWebService;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseSync extends AsyncTask<Void, Void, Integer>
{
	private static final String LAST_UPDATE_KEY = "combineapp-tree-lastUpdate";
	private final ContentValues workingContentValues = new ContentValues();

	private Context appCtx;
	private SharedPreferences settings;

	public DatabaseSync(Context context, SharedPreferences settings)
	{
		this.appCtx = context.getApplicationContext();
		this.settings = settings;
	}

	@Override
	protected Integer doInBackground(Void... params)
	{
		SQLiteDatabase db = null;

		try
		{
			//Requesting hero-image
			JSONObject jsonResponse = JSONWebService.requestJSONObjectSync(Harvest.WS_URL + "?checkupdate=1", null);
			String urlBitmapHero = jsonResponse.getString("heroImage");
			HarvestActivity.saveHeroImageUrl(appCtx, urlBitmapHero);
			LocalBroadcastManager.getInstance(appCtx).sendBroadcast(new Intent(HarvestActivity.HERO_IMAGE_FOUND));

			//Retrieving remote timestamp
			int timestampRemoto = Integer.parseInt(jsonResponse.getString("lastUpdate"));

			//Retrieving local timestamp
			int timestampLocale = getLastUpdate(settings);

			//Check for update
			if (timestampLocale >= timestampRemoto)
			{
				Log.v("HARVEST", "SYNC: Sincronizzazione non necessaria, timestamp remoto " + timestampRemoto + ", locale " + timestampLocale);

				return 1;
			}

			Log.i("HARVEST", "SYNC: Sincronizzazione avviata, timestamp remoto " + timestampRemoto + ", locale " + timestampLocale);

			//Performing full database update
			jsonResponse = JSONWebService.requestJSONObjectSync(Harvest.WS_URL, null);

			db = new DatabaseOpenHelper(appCtx).getWritableDatabase();
			db.beginTransaction();

			try
			{
				//Cleaning up database table
				Log.i("HARVEST", "SYNC: Emptying old database");
				db.execSQL("DELETE FROM region");
				db.execSQL("DELETE FROM language");
				db.execSQL("DELETE FROM productLine");
				db.execSQL("DELETE FROM model");
				db.execSQL("DELETE FROM settings");
				db.execSQL("DELETE FROM parameter");
				db.execSQL("DELETE FROM parameterValue");
				db.execSQL("DELETE FROM problemGroup");
				db.execSQL("DELETE FROM question");
				db.execSQL("DELETE FROM answer");
				db.execSQL("DELETE FROM generic");
			}
			catch (SQLException x)
			{
				Harvest.logError(x);
			}

			int region_id = 0;
			int language_id = 0;

			//Extracting regions
			JSONObject jsonRegion;
			JSONArray jsonRegions = jsonResponse.getJSONArray("regionNodes");
			for (int regionIndex = 0; regionIndex < jsonRegions.length(); regionIndex++)
			{
				jsonRegion = jsonRegions.getJSONObject(regionIndex);

				//Inserting record into regions table
				ContentValues recordRegion = getSharedCleanContentValues();
				region_id++;
				recordRegion.put("id", region_id);
				recordRegion.put("name", filterUserDefinedString(jsonRegion.getString("name")));
				insert(db, "region", null, recordRegion);

				//Extracting languages
				JSONObject jsonLanguage;
				JSONArray jsonLanguages = jsonRegion.getJSONArray("languageNodes");
				for (int languageIndex = 0; languageIndex < jsonLanguages.length(); languageIndex++)
				{
					jsonLanguage = jsonLanguages.getJSONObject(languageIndex);

					//Inserting record into languages table
					ContentValues recordLanguage = getSharedCleanContentValues();
					language_id++;
					recordLanguage.put("id", language_id);
					recordLanguage.put("code", filterUserDefinedString(jsonLanguage.getString("code")));
					recordLanguage.put("name", filterUserDefinedString(jsonLanguage.getString("name")));
					recordLanguage.put("isDefaultLanguage", jsonLanguage.optBoolean("isDefaultLanguage", false));
					recordLanguage.put("region_id", region_id);
					insert(db, "language", null, recordLanguage);

					//Extracting problem groups
					JSONObject jsonProblemGroup;
					JSONArray jsonProblemGroups = jsonLanguage.getJSONArray("problemGroupNodes");
					for (int problemGroupIndex = 0; problemGroupIndex < jsonProblemGroups.length(); problemGroupIndex++)
					{
						jsonProblemGroup = jsonProblemGroups.getJSONObject(problemGroupIndex);

						//Inserting record into problemGroups table
						ContentValues recordProblemGroup = getSharedCleanContentValues();
						recordProblemGroup.put("id", jsonProblemGroup.getInt("id"));
						recordProblemGroup.put("`order`", jsonProblemGroup.optInt("order", 0));
						recordProblemGroup.put("name", filterUserDefinedString(jsonProblemGroup.getString("name")));
						recordProblemGroup.put("imageCode", filterUserDefinedString(jsonProblemGroup.optString("imageCode", null)));
						recordProblemGroup.put("type", filterUserDefinedString(jsonProblemGroup.optString("type", null)));
						recordProblemGroup.put("language_id", language_id);
						insert(db, "problemGroup", null, recordProblemGroup);
					}

					//Extracting product lines
					JSONObject jsonProductLine;
					JSONArray jsonProductLines = jsonLanguage.getJSONArray("productLineNodes");
					for (int productLineIndex = 0; productLineIndex < jsonProductLines.length(); productLineIndex++)
					{
						jsonProductLine = jsonProductLines.getJSONObject(productLineIndex);
						int productLine_id = jsonProductLine.getInt("id");

						//Inserting record into product lines table
						ContentValues recordProductLine = getSharedCleanContentValues();
						recordProductLine.put("id", productLine_id);
						recordProductLine.put("array_index", productLineIndex);
						recordProductLine.put("`order`", jsonProductLine.optInt("order", 0));
						recordProductLine.put("name", filterUserDefinedString(jsonProductLine.getString("name")));
						recordProductLine.put("language_id", language_id);
						insert(db, "productLine", null, recordProductLine);

						//Extracting models
						JSONObject jsonModel;
						JSONArray jsonModels = jsonProductLine.getJSONArray("modelNodes");
						for (int modelIndex = 0; modelIndex < jsonModels.length(); modelIndex++)
						{
							jsonModel = jsonModels.getJSONObject(modelIndex);

							//Inserting record into models table
							ContentValues recordModel = getSharedCleanContentValues();
							recordModel.put("id", jsonModel.getInt("id"));
							recordModel.put("array_index", modelIndex);
							recordModel.put("`order`", jsonModel.optInt("order", 0));
							recordModel.put("name", filterUserDefinedString(jsonModel.getString("name")));
							recordModel.put("text", filterUserDefinedString(jsonModel.optString("text", null)));
							recordModel.put("imageCode", filterUserDefinedString(jsonModel.optString("imageCode", null)));
							recordModel.put("productLine_id", productLine_id);
							insert(db, "model", null, recordModel);
						}

						//Extracting harvest settings
						JSONObject jsonSettings;
						JSONArray jsonSettingsSet = jsonProductLine.getJSONArray("settingsNodes");
						for (int settingsIndex = 0; settingsIndex < jsonSettingsSet.length(); settingsIndex++)
						{
							jsonSettings = jsonSettingsSet.getJSONObject(settingsIndex);

							//Inserting record into settings table
							ContentValues recordSettings = getSharedCleanContentValues();
							recordSettings.put("id", jsonSettings.getInt("id"));
							recordSettings.put("`order`", jsonSettings.optInt("order", 0));
							recordSettings.put("name", filterUserDefinedString(jsonSettings.getString("name")));
							recordSettings.put("parameterValueId", jsonSettings.optInt("parameterValueId", 0));
							recordSettings.put("tableLines_json", filterUserDefinedJSONString(jsonSettings.getJSONArray("tableLines").toString()));
							recordSettings.put("productLine_id", productLine_id);
							recordSettings.put("array_index", settingsIndex);
							insert(db, "settings", null, recordSettings);
						}

						//Extracting questions
						JSONObject jsonQuestion;
						JSONArray jsonQuestions = jsonProductLine.getJSONArray("questionNodes");
						for (int questionIndex = 0; questionIndex < jsonQuestions.length(); questionIndex++)
						{
							jsonQuestion = jsonQuestions.getJSONObject(questionIndex);
							int question_id = jsonQuestion.getInt("id");

							//Inserting record into questions table
							ContentValues recordQuestion = getSharedCleanContentValues();
							recordQuestion.put("id", question_id);
							recordQuestion.put("`order`", jsonQuestion.optInt("order", 0));
							recordQuestion.put("text", filterUserDefinedString(jsonQuestion.getString("text")));
							recordQuestion.put("parameterValues_ids", jsonQuestion.getJSONArray("idsParameterValuesNodes").toString());
							recordQuestion.put("problemGroup_id", jsonQuestion.getInt("problemGroupId"));
							recordQuestion.put("productLine_id", productLine_id);
							insert(db, "question", null, recordQuestion);

							//Extracting answers
							JSONObject jsonAnswer;
							JSONArray jsonAnswers = jsonQuestion.getJSONArray("answerNodes");
							for (int answerIndex = 0; answerIndex < jsonAnswers.length(); answerIndex++)
							{
								jsonAnswer = jsonAnswers.getJSONObject(answerIndex);

								//Inserting record into answers table
								ContentValues recordAnswer = getSharedCleanContentValues();
								recordAnswer.put("id", jsonAnswer.getInt("id"));
								recordAnswer.put("`order`", jsonAnswer.optInt("order", 0));
								recordAnswer.put("text", filterUserDefinedString(jsonAnswer.getString("text")));
								recordAnswer.put("imgUrl", jsonAnswer.optString("imgUrl", null)); //Should filter URI
								recordAnswer.put("question_id", question_id);
								insert(db, "answer", null, recordAnswer);
							}
						}
					}

					//Extracting parameters
					JSONObject jsonParameter;
					JSONArray jsonParameters = jsonLanguage.getJSONArray("parameterNodes");
					for (int parameterIndex = 0; parameterIndex < jsonParameters.length(); parameterIndex++)
					{
						jsonParameter = jsonParameters.getJSONObject(parameterIndex);
						int parameter_id = jsonParameter.getInt("id");

						//Inserting record into parameters table
						ContentValues recordParameter = getSharedCleanContentValues();
						recordParameter.put("id", jsonParameter.getInt("id"));
						recordParameter.put("`order`", jsonParameter.optInt("order", 0));
						recordParameter.put("groupId", jsonParameter.optInt("groupId", 0));
						recordParameter.put("name", filterUserDefinedString(jsonParameter.optString("name", null)));
						recordParameter.put("fieldType", filterUserDefinedString(jsonParameter.getString("fieldType")));
						recordParameter.put("imageCode", filterUserDefinedString(jsonParameter.optString("imageCode", null)));
						recordParameter.put("isHighlightTitle", jsonParameter.optBoolean("isHighlightTitle", false));
						recordParameter.put("type", filterUserDefinedString(jsonParameter.optString("type", null)));
						recordParameter.put("language_id", language_id);
						insert(db, "parameter", null, recordParameter);

						//Extracting parameter values
						JSONObject jsonParameterValue;
						JSONArray jsonParameterValues = jsonParameter.getJSONArray("parameterValueNodes");
						for (int parameterValueIndex = 0; parameterValueIndex < jsonParameterValues.length(); parameterValueIndex++)
						{
							jsonParameterValue = jsonParameterValues.getJSONObject(parameterValueIndex);

							//Inserting record into parameterValues table
							ContentValues recordParameterValue = getSharedCleanContentValues();
							recordParameterValue.put("id", jsonParameterValue.getInt("id"));
							recordParameterValue.put("`order`", jsonParameterValue.optInt("order", 0));
							recordParameterValue.put("value", filterUserDefinedString(jsonParameterValue.optString("value", null)));
							recordParameterValue.put("imageCode", filterUserDefinedString(jsonParameterValue.optString("imageCode", null)));
							recordParameterValue.put("type", filterUserDefinedString(jsonParameterValue.optString("type", null)));
							recordParameterValue.put("parameter_id", parameter_id);
							insert(db, "parameterValue", null, recordParameterValue);
						}
					}

					//Extracting generic options
					ContentValues recordGeneric = getSharedCleanContentValues();
					recordGeneric.put("language_id", language_id);
					recordGeneric.put("contactUsUrl", jsonLanguage.getString("contactUsUrl"));
					recordGeneric.put("dealerLocatorUrl", jsonLanguage.getString("dealerLocatorUrl"));
					recordGeneric.put("privacyText", jsonLanguage.getString("privacyText"));
					insert(db, "generic", null, recordGeneric);
				}
			}

			//Total success on DB insert
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			db = null;

			//Storing version
			int timestampServer = Integer.parseInt(jsonResponse.getString("lastUpdate"));
			setLastUpdate(settings, timestampServer);
			Log.i("HARVEST", "SYNC: Sincronizzazione terminata");
		}
		catch (IOException x) //Network error
		{
			Harvest.logError(x);

			return 2;
		}
		catch (NumberFormatException x) //Invalid timestamp
		{
			if (db != null)
			{
				db.endTransaction();
				db.close();
			}
			Harvest.logError(x);

			return 3;
		}
		catch (JSONException x) //Incorrect root object
		{
			if (db != null)
			{
				db.endTransaction();
				db.close();
			}
			Harvest.logError(x);

			return 3;
		}
		catch (SQLException x) //DB Error
		{
			if (db != null)
			{
				db.endTransaction();
				db.close();
			}
			Harvest.logError(x);

			return 4;
		}

		return 0;
	}

	@NonNull
	private ContentValues getSharedCleanContentValues()
	{
		workingContentValues.clear();
		return workingContentValues;
	}

	public static int getLastUpdate(SharedPreferences settings)
	{
		return settings.getInt(LAST_UPDATE_KEY, 0);
	}

	public static void setLastUpdate(SharedPreferences settings, int lastUpdate)
	{
		settings.edit().putInt(LAST_UPDATE_KEY, lastUpdate).commit();
		Log.i("HARVEST", "SYNC: Timestamp locale impostato a " + lastUpdate);
	}

	private long insert(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values)
	{
		long r = db.insert(table, nullColumnHack, values);

		if (r == -1)
		{
			throw new SQLException("Error in inserting into " + table);
		}

		return r;
	}

	private String filterUserDefinedString(String s)
	{
		if (s == null) return null; //Optional fields may be missing
		s = s.replaceAll("[\\u0000-\\u001f]", ""); //Removing invisible control characters
		return s.replaceAll("[\\u2005]", " "); //Replacing 1/6 em spaces with simple spaces
	}

	private String filterUserDefinedJSONString(String s)
	{
		return s.replace("\u2005", " "); //Replacing 1/6 em spaces with simple spaces
	}
}
