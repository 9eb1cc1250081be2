/*
 * Shared RelativeLayout parameters for a child that fills its parent and for a child sized to its
 * content.
 */
package valnonix.apps.vd.common;

import android.widget.RelativeLayout;

public final class LayoutConstants
{

	public static final RelativeLayout.LayoutParams FULL_SIZE = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

	public static final RelativeLayout.LayoutParams WRAP_CONTENT = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
}
