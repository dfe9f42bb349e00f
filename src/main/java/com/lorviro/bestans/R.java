package com.lorviro.bestans;

/** Application-specific resources for the com.lorviro.bestans package. */
public final class R {

  private R() {}

  /** Resource type for anim. */
  public static final class anim {
    private anim() {}

    public static int flicker_loading = 2130771996;
  }

  /** Resource type for animator. */
  public static final class animator {
    private animator() {}

    public static int button_3d_press = 2130837504;
  }

  /** Resource type for array. */
  public static final class array {
    private array() {}

    public static int com_google_android_gms_fonts_certs = 2130903040;

    public static int com_google_android_gms_fonts_certs_dev = 2130903041;

    public static int com_google_android_gms_fonts_certs_prod = 2130903042;

    public static int preloaded_fonts = 2130903043;
  }

  /** Resource type for color. */
  public static final class color {
    private color() {}

    public static int bestans_logo_background = 2131099681;

    public static int black = 2131099682;

    public static int blue = 2131099683;

    public static int gray = 2131099761;

    public static int ic_launcher_background = 2131099764;

    public static int oran = 2131100422;

    public static int orange = 2131100423;

    public static int purple_200 = 2131100433;

    public static int purple_500 = 2131100434;

    public static int purple_700 = 2131100435;

    public static int red = 2131100436;

    public static int teal_200 = 2131100449;

    public static int teal_700 = 2131100450;

    public static int white = 2131100456;

    public static int yellow = 2131100457;
  }

  /** Resource type for drawable. */
  public static final class drawable {
    private drawable() {}

    public static int baseline_arrow_forward_24 = 2131230842;

    public static int baseline_info_24 = 2131230843;

    public static int bg_card = 2131230844;

    public static int button_outline_background = 2131230854;

    public static int button_retry_background = 2131230855;

    public static int button_yellow_background = 2131230856;

    public static int card_background = 2131230857;

    public static int card_background_light_gray = 2131230858;

    public static int card_background_red = 2131230859;

    public static int card_border = 2131230860;

    public static int correct_option_border_bg = 2131230882;

    public static int custom_divider = 2131230883;

    public static int custom_email_icon = 2131230884;

    public static int custom_name_icon = 2131230885;

    public static int custom_password_icon = 2131230886;

    public static int dialog_rounded_background = 2131230892;

    public static int dr_ahmed_moh_elhassan = 2131230893;

    public static int dropdown_tile_background = 2131230894;

    public static int email_signin = 2131230895;

    public static int email_signin_focused = 2131230896;

    public static int glass_button_background = 2131231146;

    public static int gradient_background = 2131231149;

    public static int gray_rounded_background = 2131231150;

    public static int green_background = 2131231151;

    public static int ic_arrow_circle_b = 2131231153;

    public static int ic_arrow_circle_r = 2131231154;

    public static int ic_arrow_circle_w = 2131231155;

    public static int ic_arrow_down = 2131231156;

    public static int ic_arrow_up = 2131231157;

    public static int ic_back = 2131231158;

    public static int ic_bell = 2131231160;

    public static int ic_bell_new = 2131231161;

    public static int ic_chatgpt = 2131231168;

    public static int ic_community = 2131231172;

    public static int ic_email_outline = 2131231173;

    public static int ic_ethics = 2131231174;

    public static int ic_launcher_background = 2131231176;

    public static int ic_launcher_foreground = 2131231177;

    public static int ic_loading = 2131231178;

    public static int ic_medicine = 2131231182;

    public static int ic_menu_delete = 2131231183;

    public static int ic_message = 2131231184;

    public static int ic_no_network = 2131231189;

    public static int ic_notification = 2131231190;

    public static int ic_obs = 2131231191;

    public static int ic_oldfiles = 2131231192;

    public static int ic_pediatric = 2131231196;

    public static int ic_phone_icon = 2131231197;

    public static int ic_radio_button_checked = 2131231198;

    public static int ic_radio_button_unchecked = 2131231199;

    public static int ic_read = 2131231200;

    public static int ic_recall = 2131231201;

    public static int ic_stethoscope = 2131231203;

    public static int ic_study = 2131231204;

    public static int ic_surgery = 2131231205;

    public static int ic_user_icon = 2131231206;

    public static int icon_timer = 2131231207;

    public static int language_switch_background = 2131231210;

    public static int ltgray_rounded_background = 2131231211;

    public static int main_image = 2131231223;

    public static int message = 2131231234;

    public static int noti_background = 2131231273;

    public static int numbers_file = 2131231287;

    public static int option_background = 2131231288;

    public static int options_background = 2131231289;

    public static int password_sigin = 2131231290;

    public static int password_sigin_focused = 2131231291;

    public static int placeholder_image = 2131231292;

    public static int progress_bar_background = 2131231293;

    public static int progress_bar_fill = 2131231294;

    public static int progress_bar_layer = 2131231295;

    public static int radio_button_checked = 2131231296;

    public static int radio_button_selector = 2131231297;

    public static int radio_button_unchecked = 2131231298;

    public static int red_background = 2131231299;

    public static int red_rounded_background = 2131231300;

    public static int rounded_button = 2131231301;

    public static int rounded_card = 2131231302;

    public static int rounded_corner = 2131231303;

    public static int rounded_corner2 = 2131231304;

    public static int rounded_corner3 = 2131231305;

    public static int rounded_corner4 = 2131231306;

    public static int rounded_corner5 = 2131231307;

    public static int rounded_corner6 = 2131231308;

    public static int rounded_corner7 = 2131231309;

    public static int rounded_corner8 = 2131231310;

    public static int rounded_corner9 = 2131231311;

    public static int rounded_corners_background = 2131231312;

    public static int rounded_loading_background = 2131231314;

    public static int rounded_white_background = 2131231315;

    public static int sign_rounded_corner = 2131231316;

    public static int text_underline = 2131231318;

    public static int time_box = 2131231319;

    public static int timer_red_background = 2131231320;

    public static int timestamp_background = 2131231321;

    public static int title_background = 2131231322;

    public static int transparent_glass_button = 2131231325;

    public static int white_logo = 2131231326;

    public static int white_rounded_background = 2131231327;

    public static int wrong_option_border_bg = 2131231328;
  }

  /** Resource type for font. */
  public static final class font {
    private font() {}

    public static int cairo = 2131296256;

    public static int cairo_bold = 2131296257;

    public static int cairo_light = 2131296258;

    public static int cairo_medium = 2131296259;

    public static int cairo_regular = 2131296260;

    public static int cairo_semibold = 2131296261;

    public static int lato = 2131296262;

    public static int lato_black = 2131296263;

    public static int lato_light = 2131296264;

    public static int montserrat_bold = 2131296265;

    public static int poppins_bold = 2131296266;

    public static int poppins_light = 2131296267;

    public static int poppins_thin = 2131296268;

    public static int roboto_bold = 2131296269;
  }

  /** Resource type for id. */
  public static final class id {
    private id() {}

    public static int Welcome_user = 2131361879;

    public static int ask_me = 2131361953;

    public static int back_icon = 2131361960;

    public static int bell_icon = 2131361970;

    public static int bestans = 2131361973;

    public static int button = 2131361986;

    public static int button1 = 2131361987;

    public static int button2 = 2131361988;

    public static int button3 = 2131361989;

    public static int button4 = 2131361990;

    public static int button5 = 2131361991;

    public static int button6 = 2131361992;

    public static int button7 = 2131361993;

    public static int buttonChatGPT = 2131361994;

    public static int buttonGoToQuestion = 2131361995;

    public static int buttonNext = 2131361996;

    public static int buttonPrevious = 2131361998;

    public static int buttonsContainer = 2131361999;

    public static int cancelButton = 2131362002;

    public static int cardSubtitle = 2131362005;

    public static int cardTitle = 2131362006;

    public static int cardView = 2131362007;

    public static int ccp = 2131362012;

    public static int confirmPassEt = 2131362034;

    public static int confirmPasswordLayout = 2131362035;

    public static int descriptionText = 2131362061;

    public static int dialog_message = 2131362068;

    public static int dialog_title = 2131362069;

    public static int editTextQuestionNumber = 2131362091;

    public static int emailEt = 2131362096;

    public static int emailInput = 2131362097;

    public static int emailInputLayout = 2131362098;

    public static int emailLayout = 2131362099;

    public static int emptyState = 2131362101;

    public static int exam_timer = 2131362108;

    public static int finish_btn = 2131362118;

    public static int forgotPasswordText = 2131362128;

    public static int fullNotificationText = 2131362131;

    public static int fullNotificationTitle = 2131362132;

    public static int hours_text = 2131362153;

    public static int imageView2 = 2131362161;

    public static int incorrect_answers_layout = 2131362171;

    public static int languageSwitchButton = 2131362183;

    public static int layoutNote = 2131362185;

    public static int loadQuestionsButton = 2131362197;

    public static int loadRandomQuestionsButton = 2131362198;

    public static int loadingOverlay = 2131362199;

    public static int loginTitle = 2131362200;

    public static int logo = 2131362201;

    public static int main = 2131362203;

    public static int messageIcon = 2131362231;

    public static int minutes_text = 2131362236;

    public static int mockExamSubtitleText = 2131362237;

    public static int mockExamTimeText = 2131362238;

    public static int mockExamTitleText = 2131362239;

    public static int nameEt = 2131362273;

    public static int nameLayout = 2131362274;

    public static int newIcon = 2131362285;

    public static int next_btn = 2131362286;

    public static int no_network_view = 2131362289;

    public static int notificationSubtitle = 2131362293;

    public static int notificationTimestamp = 2131362294;

    public static int notificationTitle = 2131362295;

    public static int notifications_linearlayout = 2131362299;

    public static int odd5Numbers = 2131362300;

    public static int okButton = 2131362302;

    public static int optionsContainer = 2131362319;

    public static int passET = 2131362329;

    public static int passwordLayout = 2131362330;

    public static int phoneEt = 2131362336;

    public static int phoneLayout = 2131362337;

    public static int previous_btn = 2131362344;

    public static int progressBar = 2131362346;

    public static int questionListContainer = 2131362349;

    public static int question_countview = 2131362350;

    public static int question_indicator_textview = 2131362351;

    public static int question_progress_indicator = 2131362352;

    public static int question_text = 2131362353;

    public static int question_textview = 2131362354;

    public static int quizIcon = 2131362355;

    public static int quizSubtitleText = 2131362356;

    public static int quizTitleText = 2131362357;

    public static int quiz_subtitle_text = 2131362358;

    public static int quiz_time_text = 2131362359;

    public static int quiz_title_text = 2131362360;

    public static int recyclerView = 2131362364;

    public static int retryButton = 2131362367;

    public static int retry_button = 2131362368;

    public static int score_progress_indicator = 2131362383;

    public static int score_progress_text = 2131362384;

    public static int score_subtitle = 2131362385;

    public static int score_title = 2131362386;

    public static int scrollable_activities_section = 2131362393;

    public static int seconds_text = 2131362405;

    public static int sendButton = 2131362409;

    public static int signupTitle = 2131362416;

    public static int stethoscope_icon = 2131362445;

    public static int subscribeButton = 2131362450;

    public static int subtitle_text = 2131362451;

    public static int textView = 2131362474;

    public static int textViewInfo = 2131362475;

    public static int textViewNoteContent = 2131362476;

    public static int textViewNoteTitle = 2131362477;

    public static int textViewQuestion = 2131362478;

    public static int textViewQuestionNumber = 2131362479;

    public static int textViewSubtitle = 2131362480;

    public static int textViewTitle = 2131362481;

    public static int timer = 2131362497;

    public static int timer_indicator_textview = 2131362498;

    public static int title = 2131362499;

    public static int titleText = 2131362501;

    public static int title_text = 2131362503;

    public static int topBlackBackground = 2131362506;

    public static int total_question_number = 2131362508;

    public static int userGreeting = 2131362526;

    public static int user_name = 2131362527;

    public static int whiteCard = 2131362540;
  }

  /** Resource type for layout. */
  public static final class layout {
    private layout() {}

    public static int activity_full_notification = 2131558428;

    public static int activity_introduction = 2131558429;

    public static int activity_local_mock_exam = 2131558430;

    public static int activity_local_study = 2131558431;

    public static int activity_main = 2131558432;

    public static int activity_main2 = 2131558433;

    public static int activity_mock_exam = 2131558434;

    public static int activity_notification = 2131558435;

    public static int activity_old_files_mock_exam = 2131558436;

    public static int activity_quiz = 2131558437;

    public static int activity_quiz2 = 2131558438;

    public static int activity_quiz_adapter = 2131558439;

    public static int activity_random_mock_exam = 2131558440;

    public static int activity_recalls_mock_exam = 2131558441;

    public static int activity_recalls_study = 2131558442;

    public static int activity_sign_in = 2131558443;

    public static int activity_sign_up = 2131558444;

    public static int activity_study_mode = 2131558445;

    public static int card_item = 2131558450;

    public static int dialog_exit_exam = 2131558469;

    public static int dialog_exit_study = 2131558470;

    public static int dialog_forgot_password = 2131558471;

    public static int item_notification = 2131558476;

    public static int mock_exam_item_recycler_row = 2131558500;

    public static int no_network_layout = 2131558535;

    public static int question_item = 2131558551;

    public static int question_item_view = 2131558552;

    public static int quiz_item_recycler_row = 2131558553;

    public static int quiz_item_recycler_row2 = 2131558554;

    public static int quiz_item_view = 2131558555;

    public static int score_dialog = 2131558556;
  }

  /** Resource type for mipmap. */
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;

    public static int ic_launcher_foreground = 2131689473;

    public static int ic_launcher_round = 2131689474;
  }

  /** Resource type for string. */
  public static final class string {
    private string() {}

    public static int account_pending_approval = 2131886107;

    public static int already_registered_sign_in = 2131886108;

    public static int app_logo = 2131886112;

    public static int app_name = 2131886113;

    public static int arabic = 2131886115;

    public static int authentication_failed = 2131886116;

    public static int auto_signing_in = 2131886117;

    public static int cancel = 2131886131;

    public static int checking_internet_auto_signin = 2131886136;

    public static int copy_button_description = 2131886159;

    public static int device_not_allowed = 2131886163;

    public static int email_already_registered = 2131886166;

    public static int empty_fields_not_allowed = 2131886167;

    public static int english = 2131886168;

    public static int enter_your_email_address_to_receive_password_reset_instructions = 2131886169;

    public static int failed_save_user_data = 2131886175;

    public static int failed_send_reset_email = 2131886176;

    public static int forgot_password = 2131886181;

    public static int gcm_defaultSenderId = 2131886182;

    public static int google_api_key = 2131886183;

    public static int google_app_id = 2131886184;

    public static int google_crash_reporting_api_key = 2131886185;

    public static int google_storage_bucket = 2131886186;

    public static int how_to_create_an_account_click_here = 2131886188;

    public static int invalid_email_password = 2131886192;

    public static int invalid_phone_number = 2131886193;

    public static int language = 2131886195;

    public static int lets_start_this_awesome_best_of_5_answers_app_to_enhance_your_knowledge = 2131886196;

    public static int new_password_only_6_to_10 = 2131886357;

    public static int next = 2131886358;

    public static int no_internet = 2131886359;

    public static int no_internet_auto_signin = 2131886360;

    public static int not_registered_yet_sign_up = 2131886362;

    public static int password_not_matching = 2131886364;

    public static int password_reset_email_sent = 2131886365;

    public static int please_enter_email = 2131886371;

    public static int please_enter_valid_email = 2131886372;

    public static int project_id = 2131886373;

    public static int registration_successful = 2131886376;

    public static int reset_password = 2131886377;

    public static int retype_your_new_password = 2131886378;

    public static int retype_your_password = 2131886379;

    public static int send_link = 2131886387;

    public static int sign_in = 2131886390;

    public static int sign_in_successful = 2131886391;

    public static int sign_up = 2131886392;

    public static int subscribe = 2131886397;

    public static int todo = 2131886401;

    public static int type_your_email = 2131886404;

    public static int type_your_name_use_2_names = 2131886405;

    public static int type_your_password = 2131886406;

    public static int type_your_phone_number = 2131886407;

    public static int user_data_not_found = 2131886408;
  }

  /** Resource type for style. */
  public static final class style {
    private style() {}

    public static int ArabicTextAppearance = 2131951628;

    public static int LoginTextInputInnerFieldStyle = 2131951930;

    public static int LoginTextInputOuterFieldStyle = 2131951931;

    public static int Theme_Bestans = 2131952192;
  }

  /** Resource type for xml. */
  public static final class xml {
    private xml() {}

    public static int backup_rules = 2132082688;

    public static int data_extraction_rules = 2132082689;
  }
}
