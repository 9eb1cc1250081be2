package valnonix.apps.libcommon.fileops;

/**
 * How a batch treats a target name that already exists.
 */
public final class ConflictMode
{
	/**
	 * Plain int constants; only these two values are defined.
	 */
	public static final int RENAME = 0;
	public static final int OVERWRITE = 1;

	/**
	 * Private, so the class only holds the constants and is never instantiated.
	 */
	private ConflictMode()
	{
	}
}
