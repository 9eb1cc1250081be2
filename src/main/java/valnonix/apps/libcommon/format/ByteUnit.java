/*
 * Binary byte units, each holding its size in bytes and a label read from string resources when
 * the enum first initializes, so AppGlobals.application must already be set.
 */
package valnonix.apps.libcommon.format;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.app.AppGlobals;

public enum ByteUnit {
    BYTE(1, R.string.byteUnit),
    /**
     * Each unit is 1024 times the one before: 1024, then 1048576, then 1073741824 bytes.
     */
    KILO_BYTE(BYTE.bytes * 1024, R.string.kilobyteUnit),
    MEGA_BYTE(KILO_BYTE.bytes * 1024, R.string.megabyteUnit),
    GIGA_BYTE(MEGA_BYTE.bytes * 1024, R.string.gigabyteUnit);

    public long bytes;
    public String label;

    private ByteUnit(long bytes, int labelId) {
        this.bytes = bytes;
        this.label = AppGlobals.application.getString(labelId);
    }
}
