package valnonix.apps.vd.viewcontainer.support.navigation;

/**
 * A navigation spinner adapter that tracks which path is selected.
 */
public interface SelectionAdapter {

    String getSelectedPath();

    /**
     * The index of the entry to select. getSelectedPath then reports that entry's path.
     */
    void setSelectedIndex(int index);

}
