package valnonix.apps.libcommon.adapter.interleave;

/**
 * Insert a delegate object at always the same position in a recycler
 * adapter. An adIndex determines when delegate object appears next time
 * in a recycler adapter. After that delegate objects appear again with
 * constant adIndex period.
 */
public final class InterleavedSequence implements AdSequence {
    private IndexedSource source;
    private int interval;
    /**
     * First ad sits at position 2; 0 would turn interleaving off.
     */
    private int offset = 2;

    public InterleavedSequence(int interval, IndexedSource source) {
        this.interval = interval;
        this.source = source;
    }

    @Override
    public int size() {
        int sourceSize = source.size();
        if (offset == 0) {
            return sourceSize;
        }
        // Short lists still get one ad, placed after the last item; e.g. 2 items give size 3.
        if (sourceSize <= offset) {
            return 1 + (sourceSize);
        }
        // E.g. 10 items, interval 3: (10-2-1)/3 = 2, plus 1 gives 3 ads and size 13.
        int integerDivision = (sourceSize - offset - 1) / interval;
        int ad = 1 + integerDivision;
        return sourceSize + ad;
    }

    @Override
    public boolean isAdAt(int position) {
        if (offset == 0) {
            return false;
        }
        int sourceSize = source.size();
        if (sourceSize <= offset && position == sourceSize) {
            return true;
        }
        // Ads repeat every interval + 1 positions starting at offset; e.g. interval 3 puts them at
        // 2, 6, 10.
        return position >= offset && (position - offset) % (interval + 1) == 0;
    }

    @Override
    public Object getItem(int position) {
        if (offset == 0) {
            return source.get(position);
        }
        if (position < offset) {
            return source.get(position);
        }
        // Counts ads at or before position to shift back into source indexes; e.g. position 7,
        // interval 3 gives 2 ads, source index 5.
        int adIndex = 1 + (position - offset) / (interval + 1);
        int postIndex = position - adIndex;
        return source.get(postIndex);
    }
}
