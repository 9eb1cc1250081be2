package valnonix.apps.libcommon.format;


/**
 * Formats file size.
 */
public final class SizeFormatter {
    /**
     * Formats size in bytes using the best matching ByteUnit of {@link ByteUnit}.
     *
     * @param byteSize              size in bytes
     * @param displayExactSizeValue usually size values are rounded up or down.
     *                              In some cases user wants to see the exact value in bytes even for unit other than BYTE.
     */
    public static String formatSize(long byteSize, boolean displayExactSizeValue) {
        // Picks the largest unit with at least one whole unit in byteSize, then formats in it.
        ByteUnit bestUnit = bestUnit(byteSize);
        return formatSizeIn(byteSize, bestUnit, displayExactSizeValue);
    }

    /**
     * Returns formatted size in requested size unit.
     *
     * @param byteSize              size in bytes
     * @param unit                  unit to etalon everything to
     * @param displayExactSizeValue usually size values are rounded up or down.
     *                              In some cases user wants to see the exact value in bytes even for unit other than BYTE.
     */
    public static String formatSizeIn(long byteSize, ByteUnit unit, boolean displayExactSizeValue) {
        // Two decimals unless the value divides evenly, e.g. 1536 bytes in KILO_BYTE gives 1.50
        // when 1 KILO_BYTE is 1024 bytes.
        return formatWithPattern("%.2f", byteSize, unit, displayExactSizeValue);
    }

    private static String formatWithPattern(String format, long byteSize, ByteUnit newUnit, boolean exactSizeValue) {
        // remove decimal part if it's integer
        if (byteSize % newUnit.bytes <= 0 && !exactSizeValue) return String.format("%d", byteSize / newUnit.bytes);
        return String.format(format, byteSize / (double) newUnit.bytes);
    }

    /**
     * Finds size unit that suits specified byteSize best.
     */
    public static ByteUnit bestUnit(final long byteSize) {
        // Checks from the largest unit down; sizes of zero or below fall through to BYTE.
        ByteUnit unit = null;
        if ((byteSize / ByteUnit.GIGA_BYTE.bytes) > 0) unit = ByteUnit.GIGA_BYTE;
        else if ((byteSize / ByteUnit.MEGA_BYTE.bytes) > 0) unit = ByteUnit.MEGA_BYTE;
        else if ((byteSize / ByteUnit.KILO_BYTE.bytes) > 0) unit = ByteUnit.KILO_BYTE;
        else unit = ByteUnit.BYTE;
        return unit;
    }

    /**
     * Returns formatted string together with size unit label.
     */
    public static String formatSizeWithUnit(long byteSize) {
        // Formatting and unit choice both use bestUnit, so the number and the label always agree.
        String formatted = formatSize(byteSize, false);
        ByteUnit bestUnit = bestUnit(byteSize);
        return String.format("%s%s", formatted, bestUnit.label);
    }
}
