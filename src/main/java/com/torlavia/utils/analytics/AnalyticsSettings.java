/*
 * Static analytics configuration: tracking keys and local dispatch periods, custom dimension
 * indexes, and the category and action strings sent with events.
 */
package com.torlavia.utils.analytics;

public class AnalyticsSettings {

  /**
   * GAAnalytics writes this index into every error and exception hit, with one of the two values
   * below.
   */
  static int analyticsDimension_errorType = 1;
  static String analyticsDimension_errorType_ERROR = "error";
  static String analyticsDimension_errorType_EXCEPTION = "exception";

  static String debug_key = "UA-00000000-2";
  static int debug_dispatch_period = 5;
  static String release_key = "UA-00000000-1";
  /**
   * Passed by GAAnalytics.init to setLocalDispatchPeriod, which counts seconds.
   */
  static int release_dispatch_period = 20;

  /**
   * Shares index 1 with analyticsDimension_errorType, so in trackError and trackException an entry
   * under this index is replaced by the error type.
   */
  public static int analytics_CustomDimension_Region = 1;

  public static String analytics_APP_Category = "APP";
  public static String analytics_CONFIG_Category = "CONFIG";
  public static String analytics_OPT_Category = "OPT";

  public static String analytics_APP_appLaunch = "appLaunch";
  public static String analytics_APP_DealerContact = "Dealer-contact";

  public static String analytics_CONFIG_done = "Config-done";
  public static String analytics_CONFIG_saved = "Config-saved";

  public static String analytics_OPT_question = "Opt-question";
  public static String analytics_OPT_answer = "Opt-answer";
  public static String analytics_OPT_noAnswer = "Opt-noanswer";

}
