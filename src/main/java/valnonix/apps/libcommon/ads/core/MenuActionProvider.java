package valnonix.apps.libcommon.ads.core;

import android.support.v4.util.Pair;
import android.view.View;

import java.util.List;

/**
 * Supplies in-house ad layouts as pairs of a layout id and the click listener to run for it.
 */
public abstract class MenuActionProvider {

    public abstract List<Pair<Integer, View.OnClickListener>> getLayoutActions();
}
