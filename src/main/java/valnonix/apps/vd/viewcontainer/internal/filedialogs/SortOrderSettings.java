/*
 * Stores the chosen file sort order by enum name in the "fileStateSettings" preferences; both the
 * sort dialog and FileSorter read it.
 */
package valnonix.apps.vd.viewcontainer.internal.filedialogs;

import valnonix.apps.libcommon.app.AppGlobals;
import valnonix.apps.libcommon.settings.SettingsStore;
import valnonix.apps.vd.viewcontainer.internal.sorting.SortOrder;

public final class SortOrderSettings {

    private final static SettingsStore settings;
    static {
        settings = new SettingsStore(AppGlobals.getPreferences("fileStateSettings"));
    }

    /**
     * When the stored name is missing or matches no constant, valueOf throws and DEFAULT is
     * returned, so renaming a constant resets any saved choice.
     */
    public static SortOrder getSortOrder() {
        try {
            return SortOrder.valueOf(settings.getString("fileSortOrder", ""));
        } catch (Exception e) {
            return SortOrder.DEFAULT;
        }
    }

    public static void setSortOrder(SortOrder sortOrder) {
        settings.putString("fileSortOrder", sortOrder.name());
    }
}
