package valnonix.apps.libcommon.ads.core;

import android.support.v4.util.Pair;
import android.view.View;

import java.util.List;

/**
 * Supplies menu entries as pairs of an integer and the click listener to run for it.
 */
public abstract class MenuActionProvider {

    public abstract List<Pair<Integer, View.OnClickListener>> getMenuActions();
}
