/*
 * Exposes every download action as a String equal to its enum constant's name, so that it can
 * serve as an Intent action, and converts such strings back to enum values. DownloadController
 * builds Intents addressed to DownloadService from these strings. A String constant and its enum
 * constant stay matched because each String is derived with name() rather than written out.
 */
package valnonix.apps.vd.download;

public final class DownloadActions {
    /**
     * Each value is exactly the constant's name(), so passing any of these strings to
     * actionFromName returns the same constant. Renaming an enum constant changes the matching
     * action string with it.
     */
    public static final String ACTION_DOWNLOAD_START_REQ = DownloadAction.DOWNLOAD_START_REQ.name();
    public static final String ACTION_DOWNLOAD_START_RESP = DownloadAction.DOWNLOAD_START_RESP.name();
    public static final String ACTION_DOWNLOAD_RESTART_REQ = DownloadAction.DOWNLOAD_RESTART_REQ.name();
    public static final String ACTION_DOWNLOAD_RESTART_RESP = DownloadAction.DOWNLOAD_RESTART_RESP.name();
    public static final String ACTION_DOWNLOAD_PAUSE_REQ = DownloadAction.DOWNLOAD_PAUSE_REQ.name();
    public static final String ACTION_DOWNLOAD_PAUSE_RESP = DownloadAction.DOWNLOAD_PAUSE_RESP.name();
    public static final String ACTION_DOWNLOAD_RESUME_REQ = DownloadAction.DOWNLOAD_RESUME_REQ.name();
    public static final String ACTION_DOWNLOAD_RESUME_RESP = DownloadAction.DOWNLOAD_RESUME_RESP.name();
    public static final String ACTION_DOWNLOAD_REMOVE_REQ = DownloadAction.DOWNLOAD_REMOVE_REQ.name();
    public static final String ACTION_DOWNLOAD_REMOVE_RESP = DownloadAction.DOWNLOAD_REMOVE_RESP.name();
    public static final String ACTION_DOWNLOAD_FINISHED_IND = DownloadAction.DOWNLOAD_FINISHED_IND.name();
    public static final String ACTION_DOWNLOAD_INTERNAL_FINISHED_IND = DownloadAction.DOWNLOAD_INTERNAL_FINISHED_IND.name();
    public static final String ACTION_DOWNLOAD_ON_APPLICATION_START = DownloadAction.DOWNLOAD_ON_APPLICATION_START.name();
    public static final String ACTION_DOWNLOAD_ON_APPLICATION_ENTER_FOREGROUND = DownloadAction.DOWNLOAD_ON_APPLICATION_ENTER_FOREGROUND.name();
    public static final String ACTION_DOWNLOAD_RESTORE_CONNECTION_LOST_DOWNLOADS_IND = DownloadAction.DOWNLOAD_RESTORE_CONNECTION_LOST_DOWNLOADS_IND.name();
    public static final String ACTION_DOWNLOAD_CONNECTIVITY_CHANGE_IND = DownloadAction.DOWNLOAD_CONNECTIVITY_CHANGE_IND.name();
    public static final String ACTION_DOWNLOAD_CONNECTIVITY_NEW_SETTINGS_IND = DownloadAction.DOWNLOAD_CONNECTIVITY_NEW_SETTINGS_IND.name();
    public static final String ACTION_DOWNLOAD_BATTERY_CHARGER_STATE_CHANGE_IND = DownloadAction.DOWNLOAD_BATTERY_CHARGER_STATE_CHANGE_IND.name();
    public static final String ACTION_DOWNLOAD_BATTERY_NEW_SETTINGS_IND = DownloadAction.DOWNLOAD_BATTERY_NEW_SETTINGS_IND.name();
    public static final String ACTION_DOWNLOAD_NOTIFICATIONS_NEW_SETTINGS_IND = DownloadAction.DOWNLOAD_NOTIFICATIONS_NEW_SETTINGS_IND.name();
    public static final String ACTION_DOWNLOAD_SCHEDULED_JOB_START_IND = DownloadAction.DOWNLOAD_SCHEDULED_JOB_START_IND.name();
    public static final String ACTION_DOWNLOAD_SCHEDULED_JOB_SHUTDOWN_IND = DownloadAction.DOWNLOAD_SCHEDULED_JOB_SHUTDOWN_IND.name();
    public static final String ACTION_DOWNLOAD_JOB_FINISHED_IND = DownloadAction.DOWNLOAD_JOB_FINISHED_IND.name();

    /**
     * Enum valueOf matches the exact, case-sensitive constant name: for example
     * "DOWNLOAD_PAUSE_REQ" gives DOWNLOAD_PAUSE_REQ. An unknown name throws
     * IllegalArgumentException and a null name throws NullPointerException, so callers must pass
     * one of the action strings above.
     */
    public static DownloadAction actionFromName(final String name) {
        return DownloadAction.valueOf(name);
    }

    /**
     * Same lookup as actionFromName but over ResultCode, with the same exceptions for unknown or
     * null names.
     */
    public static ResultCode resultFromName(final String name) {
        return ResultCode.valueOf(name);
    }

    /**
     * Outcome values that callers turn into text with name() and back again with resultFromName.
     */
    public enum ResultCode {
        OK,
        NOK,
        PAUSE_NOT_SUPPORTED,
    }

    /**
     * Constants ending in REQ and RESP come in adjacent pairs, followed by ones ending in IND and
     * ones named after application events. Adding a constant here does not create its String
     * constant above; that has to be declared separately.
     */
    public enum DownloadAction {
        DOWNLOAD_START_REQ,
        DOWNLOAD_START_RESP,
        DOWNLOAD_RESTART_REQ,
        DOWNLOAD_RESTART_RESP,
        DOWNLOAD_PAUSE_REQ,
        DOWNLOAD_PAUSE_RESP,
        DOWNLOAD_RESUME_REQ,
        DOWNLOAD_RESUME_RESP,
        DOWNLOAD_REMOVE_REQ,
        DOWNLOAD_REMOVE_RESP,
        DOWNLOAD_FINISHED_IND,
        DOWNLOAD_INTERNAL_FINISHED_IND,
        DOWNLOAD_ON_APPLICATION_START,
        DOWNLOAD_ON_APPLICATION_ENTER_FOREGROUND,
        DOWNLOAD_RESTORE_CONNECTION_LOST_DOWNLOADS_IND,
        DOWNLOAD_CONNECTIVITY_CHANGE_IND,
        DOWNLOAD_CONNECTIVITY_NEW_SETTINGS_IND,
        DOWNLOAD_BATTERY_CHARGER_STATE_CHANGE_IND,
        DOWNLOAD_BATTERY_NEW_SETTINGS_IND,
        DOWNLOAD_NOTIFICATIONS_NEW_SETTINGS_IND,
        DOWNLOAD_SCHEDULED_JOB_START_IND,
        DOWNLOAD_SCHEDULED_JOB_SHUTDOWN_IND,
        DOWNLOAD_JOB_FINISHED_IND,
    }
}
