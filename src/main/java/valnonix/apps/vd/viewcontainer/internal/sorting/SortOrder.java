/*
 * Lists the seven file sort orders, each with a numeric code that is also its row index in the
 * sort dialog.
 */
package valnonix.apps.vd.viewcontainer.internal.sorting;

public enum SortOrder {

    DEFAULT(0),              // directories first (sort by name), files below (sort by name)
    NAME_ASC(1),
    NAME_DESC(2),
    DATE_ASC(3),
    DATE_DESC(4),
    SIZE_ASC(5),
    SIZE_DESC(6);

    public int code;

    private SortOrder(int code) {
        this.code = code;
    }

    /**
     * Looks up the order by a linear scan of the codes and returns defaultValue when no code
     * matches.
     */
    public static SortOrder fromCode(int code, SortOrder defaultValue) {
        for (SortOrder value : values()) {
            if (value.code == code) {
                return value;
            }
        }

        return defaultValue;
    }
}
