/*
 * Reports a filesystem's block size, free bytes and total bytes for a root path by querying
 * StatFs. It uses the long getters on API 18 and later and the int ones before that. Each public
 * method catches any failure, logs it and returns null instead of a value.
 */
package valnonix.apps.libcommon.storage;

import android.os.Build;
import android.os.StatFs;

import java.math.BigInteger;

import valnonix.apps.libcommon.log.Logger;

@SuppressWarnings("deprecation")
public class StorageStats {
    private static final String logTag = "b";

	protected StorageStats() {
	}
	public static Long getBlockSize(String rootPath) {
		try {
			final StatFs stat = new StatFs(rootPath);
			return blockSizeOf(stat).longValue();
		} catch (final Exception e) {
			Logger.warn(logTag);
		}
		return null;
	}

    public static BigInteger getAvailableBytes(String rootPath) {
	    try {
		    StatFs stat = new StatFs(rootPath);
			BigInteger blocks = BigInteger.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat
				    .getAvailableBlocksLong() : stat.getAvailableBlocks());
		    // Bytes are block count times block size, computed in BigInteger, so 1,000,000 free
		    // blocks of 4096 bytes give 4,096,000,000 without overflow.
		    return blocks.multiply(blockSizeOf(stat));
	    } catch (Exception e) {
            Logger.warn(logTag);
	    }

	    return null;
    }
    public static BigInteger getTotalBytes(String rootPath) {
        try {
            StatFs stat = new StatFs(rootPath);
	        BigInteger blocks = BigInteger.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat
                    .getBlockCountLong() : stat.getBlockCount());
            return blocks.multiply(blockSizeOf(stat));
        } catch (Exception e) {
            Logger.warn(logTag);
        }

		return null;
	}
	private static BigInteger blockSizeOf(StatFs stat) {
        return BigInteger.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stat
                .getBlockSizeLong() : stat.getBlockSize());
    }
}
