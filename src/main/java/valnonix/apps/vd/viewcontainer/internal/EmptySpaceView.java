/*
 * Shows the free space on the storage that holds the download directory, in a text view inside a
 * container found under the given root view. refresh reads the available and total bytes for that
 * directory. It then either hides the container or shows the formatted free amount, colored by
 * colorFor. colorFor switches to a warning color when less than a tenth of the total is free, and
 * otherwise keeps the text view's own color, which it reads once and caches.
 */
package valnonix.apps.vd.viewcontainer.internal;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import java.math.BigInteger;

import valnonix.apps.libcommon.format.SizeFormatter;
import valnonix.apps.libcommon.storage.StorageStats;
import valnonix.apps.vd.R;
import valnonix.apps.vd.common.AppSettings;

public final class EmptySpaceView {

    private TextView amountView;
    private View container;
    private Context context;

    /**
     * -1 marks the layout's color as not yet read, and colorFor fills it in on first use. If the
     * default color is itself -1 (opaque white), it is simply read again on each call.
     */
    private int defaultTextColor = -1;

    public EmptySpaceView(Context context, View root) {
        this.context = context;

        this.container = root.findViewById(R.id.emptySpaceContainer);
        this.amountView = container
                .findViewById(R.id.emptySpaceAmount);
    }

    public final void refresh() {
        // show free space of the storage holding the download directory
        final String path = AppSettings.getDownloadDirectoryRoot();

        final BigInteger available = StorageStats.getAvailableBytes(path);
        final BigInteger total = StorageStats.getTotalBytes(path);

        // If either figure is null, the whole container is hidden rather than showing a partial
        // value.
        if (available != null && total != null) {
            container.setVisibility(View.VISIBLE);

            amountView.setText(SizeFormatter
                    .formatSizeWithUnit(available.longValue()));

            amountView.setTextColor(colorFor(available.longValue(), total
                    .longValue()));
        } else {
            container.setVisibility(View.GONE);
        }
    }

    private int colorFor(long available, long total) {
        if (defaultTextColor == -1) {
            // initialize default color
            defaultTextColor = amountView.getTextColors().getDefaultColor();
        }

        return isLow(available, total) ? ContextCompat.getColor(context,
                R.color.spaceLowMsgColor) : defaultTextColor;
    }

    private static boolean isLow(long available, long total) {
        // Integer division: with a total of 1000 the threshold is 100, so 99 free bytes counts as
        // low and 100 does not.
        return available < total / 10;
    }

}
