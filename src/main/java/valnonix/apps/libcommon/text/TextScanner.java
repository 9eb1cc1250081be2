package valnonix.apps.libcommon.text;

/**
 * Index scans over strings; a word character is a letter or a digit.
 */
public final class TextScanner {

    /**
     * Returns the index of the first word character at or after from, or -1 if there is none.
     */
    public static int indexOfWordStart(String text, int from) {
        // A negative from starts at 0; a from at or past the end gives -1.
        for (int i = Math.max(from, 0); i < text.length(); i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first non-word character at or after from, or the length of the
     * text if the word runs to its end.
     */
    public static int indexOfWordEnd(String text, int from) {
        // Returns from itself when that character is not a word character, e.g. "ab cd" from 2
        // gives 2. A from past the end is returned unchanged.
        int i = Math.max(from, 0);
        while (i < text.length() && Character.isLetterOrDigit(text.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * Returns the index after the dots at or after from, so that a name cut there does not start
     * as a hidden file name.
     */
    public static int skipLeading(String text, int from) {
        // e.g. "..name" from 0 gives 2. A from past the end is returned unchanged.
        int i = Math.max(from, 0);
        while (i < text.length() && text.charAt(i) == '.') {
            i++;
        }
        return i;
    }
}
