/*
 * Maps numeric download error codes to localized message strings. Each message is read from string
 * resources once, during class initialization, so the application instance must already exist when
 * this class is first used. The cached strings do not change for the rest of the class's life.
 * Four getters return specific messages directly, and getErrorMessage selects one by code.
 */
package valnonix.apps.vd.util;

import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

public final class DownloadErrorMessages {

	/**
	 * Each field calls getString during static initialization. If any call throws, class
	 * initialization fails and every later use of the class fails too.
	 */
	private static final String cannotResumeMsg = MyApplication.getInstance().getString(R.string.downloadCannotResumeErrorMsg);
	private static final String externalStorageNotFoundMsg = MyApplication.getInstance().getString(R.string.downloadExternalStorageNotFoundErrorMsg);
	private static final String otherFileMsg = MyApplication.getInstance().getString(R.string.downloadOtherFileErrorMsg);
	private static final String httpDataMsg = MyApplication.getInstance().getString(R.string.downloadHttpDataErrorMsg);
	private static final String insufficientSpaceMsg = MyApplication.getInstance().getString(R.string.downloadInsufficientSpaceErrorMsg);
	private static final String tooManyRedirectsMsg = MyApplication.getInstance().getString(R.string.downloadToManyRedirectsErrorMsg);
	private static final String unhandledHttpCodeMsg = MyApplication.getInstance().getString(R.string.downloadUnhandledHttpCodeErrorMsg);
	private static final String unknownMsg = MyApplication.getInstance().getString(R.string.downloadUnknownErrorMsg);
	private static final String timeoutMsg = MyApplication.getInstance().getString(R.string.downloadTimeoutErrorMsg);
	private static final String localFileRemovedMsg = MyApplication.getInstance().getString(R.string.downloadLocalFileRemovedErrorMsg);
	private static final String remoteFileNotFoundMsg = MyApplication.getInstance().getString(R.string.downloadRemoteFileNotFoundErrorMsg);
	private static final String remoteFileModifiedMsg = MyApplication.getInstance().getString(R.string.downloadRemoteFileModifiedErrorMsg);
	private static final String connectionLostMsg = MyApplication.getInstance().getString(R.string.downloadConnectionLostErrorMsg);
	private static final String waitingForConnectionMsg = MyApplication.getInstance().getString(R.string.downloadWaitingForConnectionErrorMsg);
	private static final String batteryLowMsg = MyApplication.getInstance().getString(R.string.downloadBatteryLowErrorMsg);
	private static final String noStorageAccessMsg = MyApplication.getInstance().getString(R.string.downloadNoStorageAccessErrorMsg);
	private static final String malformedM3U8Msg = MyApplication.getInstance().getString(R.string.downloadMalformedM3U8ErrorMsg);
	private static final String unsupportedM3U8FormatMsg = MyApplication.getInstance().getString(R.string.downloadUnsupportedM3U8FormatErrorMsg);
	private static final String m3u8MergeFailedMsg = MyApplication.getInstance().getString(R.string.downloadM3U8FileMergeFailedErrorMsg);
	private static final String malformedUrlMsg = MyApplication.getInstance().getString(R.string.downloadMalformedUrlErrorMsg);
	private static final String remoteFileIsEmptyMsg = MyApplication.getInstance().getString(R.string.downloadRemoteFileIsEmptyErrorMsg);

	public static String getConnectionLostMessage() {
		return connectionLostMsg;
	}

	/**
	 * No error code maps to this message; it is reachable only through this getter.
	 */
	public static String getWaitingForConnectionMessage() {
		return waitingForConnectionMsg;
	}

	public static String getBatteryLowMessage() {
		return batteryLowMsg;
	}

	public static String getNoStorageAccessMessage() {
		return noStorageAccessMsg;
	}

	/**
	 * Codes fall in two ranges, 1001 to 1008 and 2000 to 2011. Any code without a case, including
	 * 1003, returns the unknown-error message; so does any negative or out-of-range value.
	 */
	public static String getErrorMessage(int errorCode) {
		switch (errorCode) {
		case 1001:
			return otherFileMsg;

		case 1002:
			return unhandledHttpCodeMsg;

		case 1004:
			return httpDataMsg;

		case 1005:
			return tooManyRedirectsMsg;

		case 1006:
			return insufficientSpaceMsg;

		case 1007:
			return externalStorageNotFoundMsg;

		case 1008:
			return cannotResumeMsg;

		case 2000:
			return timeoutMsg;

		case 2001:
			return localFileRemovedMsg;

		case 2002:
			return remoteFileNotFoundMsg;

		case 2003:
			return remoteFileModifiedMsg;

		// 2004 returns the same string as getConnectionLostMessage. Codes 2005 and 2006 likewise
		// share their strings with getBatteryLowMessage and getNoStorageAccessMessage.
		case 2004:
			return connectionLostMsg;

		case 2005:
			return batteryLowMsg;

		case 2006:
			return noStorageAccessMsg;

		case 2007:
			return malformedM3U8Msg;

		case 2008:
			return unsupportedM3U8FormatMsg;

		case 2009:
			return m3u8MergeFailedMsg;

		case 2010:
			return malformedUrlMsg;

		case 2011:
			return remoteFileIsEmptyMsg;
		}
		// Reached only for unmatched codes, because every case returns and none falls through.
		return unknownMsg;
	}

}
