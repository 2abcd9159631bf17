package analytics

/** Analytics event and user property names. The KEY_ settings are tracked under their key less "KEY_". */
enum class AnalyticsEvent {
    GOOGLE_PLAY_SERVICES_VERSION_CODE, HAS_PRO_VERSION, SHOW_DIALOG, USER_ACTION, LOW_MEMORY, APP_STARTED_COUNT,
    CONTACT_COUNT, UNLOCALIZED_COUNT, GROUP_COUNT, SURVEY,
    MAP_TYPE, MARKER_TYPE, MARKER_SIZE, MERGED_MARKER_DISTANCE, DISPLAY_COMPANY, DISPLAY_PHOTO,
    DISPLAY_CURRENT_POS, DEV_MODE;

    val key get() = name.lowercase()
}
