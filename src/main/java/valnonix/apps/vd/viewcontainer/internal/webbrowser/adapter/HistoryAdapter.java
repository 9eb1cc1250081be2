/*
 * Lists bookmarks and browsing history and narrows them as the user types a query. loadHistory
 * builds a sorted list with one entry per page, and items holds the full list that HistoryFilter
 * copies from. The filter computes matches off the UI thread, storing the matched title and URL
 * ranges on each entry, and publishResults then swaps in filteredItems and tells the listener
 * whether anything is shown. While a query is active, position 0 is a search row that shows the
 * query and calls onSearch. Every other row highlights its match in accent color and bold and
 * calls onOpen with its URL.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valnonix.apps.vd.R;
import valnonix.apps.vd.common.Pair;
import valnonix.apps.vd.database.DaoFactory;
import valnonix.apps.vd.model.FileItem;
import valnonix.apps.vd.model.VideoItem;

public final class HistoryAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives row clicks and the outcome of each published filter pass.
     */
    private HistoryListener listener;
    /**
     * Both spans are created once here and applied to every highlighted title and URL.
     */
    private ForegroundColorSpan matchSpan;
    private StyleSpan boldSpan;

    /**
     * Unfiltered source list; performFiltering copies it under the adapter's lock.
     */
    public List<HistoryEntry> items = new ArrayList<HistoryEntry>();
    /**
     * The rows currently shown after the header; replaced as a whole in publishResults and guarded
     * by the adapter's lock.
     */
    public List<HistoryEntry> filteredItems = new ArrayList<HistoryEntry>();
    public HistoryFilter filter = new HistoryFilter();

    public HistoryAdapter(Context context, HistoryListener listener) {
        this.listener = listener;
        matchSpan = new ForegroundColorSpan(ContextCompat.getColor(context,
                R.color.accentColor));
        boldSpan = new StyleSpan(Typeface.BOLD);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        // Type 1 is a history or bookmark row; type 0, used only for the header position, gets the
        // search row layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.browser_vc_history_content_item, parent, false);
            return new HistoryContentViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.browser_vc_history_search_item, parent, false);
            return new HistorySearchViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            HistoryContentViewHolder viewHolder = (HistoryContentViewHolder) holder;
            // Subtracting headerCount maps positions past the search row: with a query active,
            // position 1 shows filteredItems[0]; without one, position 0 does.
            HistoryEntry historyEntry = filteredItems.get(position
                    - headerCount());
            highlightText(viewHolder.titleView, historyEntry.titleRange,
                    historyEntry.entry.name);
            highlightText(viewHolder.urlView, historyEntry.urlRange,
                    historyEntry.entry.url);
            // Bookmarked entries get the bookmark icon and plain history gets the default icon.
            viewHolder.iconView
                    .setImageResource(historyEntry.bookmarked ? R.drawable.ic_menu_bookmarked
                            : R.drawable.ic_history_default_icon);
            // The item click listener reads this URL back from the tag and passes it to onOpen.
            viewHolder.itemView.setTag(historyEntry.entry.url);
        } else {
            HistorySearchViewHolder viewHolder = (HistorySearchViewHolder) holder;
            // The search row shows the last published query, lowercased, and tags the row with it
            // for the search click listener.
            String searchQuery = filter.lastQuery;
            viewHolder.queryView.setText(searchQuery);
            viewHolder.itemView.setTag(searchQuery);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the search row while a query is active: 5 matches and a query give 6
        // rows.
        return filteredItems.size() + headerCount();
    }

    protected static abstract class HistoryBaseViewHolder extends
            RecyclerView.ViewHolder {
        /**
         * Hides the inherited itemView field; the constructor sets it to the same view.
         */
        public View itemView;

        public HistoryBaseViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    final class HistorySearchViewHolder extends HistoryBaseViewHolder {
        public TextView queryView;

        public HistorySearchViewHolder(View itemView) {
            super(itemView);
            this.queryView = (TextView) itemView.findViewById(R.id.searchQuery);

            itemView.setOnClickListener(new HistorySearchClickListener());
        }
    }

    final class HistoryContentViewHolder extends HistoryBaseViewHolder {
        public TextView titleView;
        public TextView urlView;
        public ImageView iconView;

        public HistoryContentViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.title);
            this.urlView = (TextView) itemView.findViewById(R.id.url);
            this.iconView = (ImageView) itemView.findViewById(R.id.icon);

            itemView.setOnClickListener(new HistoryItemClickListener());
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the header position, present while a query is active, is the search row.
        return position < headerCount() ? 0 : 1;
    }

    final class HistoryItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String url = (String) view.getTag();
            listener.onOpen(url);
        }
    }

    final class HistorySearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag holds the query text set in onBindViewHolder, which is passed to onSearch.
            String url = (String) view.getTag();
            listener.onSearch(url);
        }
    }

    static final class HistoryEntry {
        /**
         * The page's name and URL; equality and hashing delegate to it.
         */
        FileItem entry;
        /**
         * True for entries built from bookmarks in loadHistory; it sets sort order and icon.
         */
        boolean bookmarked;
        /**
         * Start and end of the first match in the name, or null when there is no match or no
         * query.
         */
        Pair<Integer> titleRange;
        Pair<Integer> urlRange;

        public HistoryEntry(FileItem entry, boolean bookmarked) {
            this.entry = entry;
            this.bookmarked = bookmarked;
        }

        // Equal by url, like FileItem, so loadHistory keeps one row per page.
        @Override
        public boolean equals(Object other) {
            return other instanceof HistoryEntry && entry.equals(((HistoryEntry) other).entry);
        }

        @Override
        public int hashCode() {
            return entry.hashCode();
        }
    }

    // Bookmarked entries come before plain history entries
    private static Comparator<HistoryEntry> sortComparator = new Comparator<HistoryEntry>() {
        @Override
        public int compare(HistoryEntry lhs, HistoryEntry rhs) {
            // Bookmarked entries sort first; within the same group, entries order by the natural
            // order of their domain.
            if (lhs.bookmarked && !rhs.bookmarked)
                return -1;
            else if (!lhs.bookmarked && rhs.bookmarked)
                return 1;
            else
                return lhs.entry.domain.compareTo(rhs.entry.domain);
        }
    };

    public final class HistoryFilter extends Filter {
        /**
         * The lowercased query of the last published result; null after an empty or null
         * constraint or after clear().
         */
        public String lastQuery;

        public boolean hasQuery() {
            return lastQuery != null && !lastQuery.isEmpty();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Fresh copies are filled under the adapter's lock, so the matching below runs without
            // holding it and without seeing a list swapped out mid-loop.
            List<HistoryEntry> origItems = new ArrayList<HistoryEntry>();
            List<HistoryEntry> filteredItems = new ArrayList<HistoryEntry>();
            synchronized (HistoryAdapter.this) {
                origItems.clear();
                origItems.addAll(items);
                filteredItems.clear();
                filteredItems.addAll(HistoryAdapter.this.filteredItems);
            }

            FilterResults filterResults = new FilterResults();
            if (constraint == null || constraint.length() == 0) {
                // An empty constraint shows every entry and drops the old match ranges so no row
                // stays highlighted.
                clearMatches(origItems);
                lastQuery = null;
                filterResults.values = origItems;
                filterResults.count = origItems.size();
            } else {
                String keyword = constraint.toString().toLowerCase();
                // A query extending the previous one only needs to search the previous matches
                boolean narrowsLastQuery = lastQuery != null
                        && keyword.startsWith(lastQuery);
                // For example, after "vid" was published, the query "vide" scans only the previous
                // matches, since anything containing "vide" also contains "vid".
                List<HistoryEntry> items = narrowsLastQuery ? filteredItems
                        : origItems;
                List<HistoryEntry> result = new ArrayList<HistoryEntry>(
                        items.size());

                for (HistoryEntry item : items) {
                    // The range fields are written on the shared entry objects, so bound rows pick
                    // up the new highlight after the notify in publishResults.
                    item.titleRange = indexRange(item.entry.name
                            .toLowerCase(), keyword);
                    boolean inTitle = item.titleRange != null;
                    // The URL is passed as is; indexRange lowercases it before searching.
                    item.urlRange = indexRange(item.entry.url, keyword);
                    boolean inUrl = item.urlRange != null;
                    if (inTitle || inUrl)
                        result.add(item);
                }
                filterResults.values = result;
                filterResults.count = result.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            if (results != null && results.values != null) {
                // lastQuery is set here from the published constraint, so the next call can tell
                // whether it narrows this one; an empty constraint makes it an empty string and a
                // null one null.
                lastQuery = constraint == null ? null : constraint.toString().toLowerCase();
                synchronized (HistoryAdapter.this) {
                    HistoryAdapter.this.filteredItems = (List<HistoryEntry>) results.values;
                }
                notifyDataSetChanged();

                // headerCount now reflects the new query, so a non-empty query with zero matches
                // still counts 1 and calls onResultsChanged; only an empty query over an empty
                // list gives 0 and onResultsEmpty.
                if (results.count + headerCount() > 0)
                    listener.onResultsChanged();
                else
                    listener.onResultsEmpty();
            }
        }

        /**
         * Finds the first occurrence of substr in the lowercased input and returns a half-open
         * range: "Video Page" with "page" gives (6, 10), and no occurrence gives null.
         */
        private Pair<Integer> indexRange(String input, String substr) {
            int index = input.toLowerCase().indexOf(substr);
            if (index != -1)
                return new Pair<Integer>(index, index + substr.length());
            else
                return null;
        }

        private void clearMatches(List<HistoryEntry> items) {
            for (HistoryEntry item : items) {
                item.titleRange = null;
                item.urlRange = null;
            }
        }
    }

    /**
     * Reads every bookmark and history record from their DAOs, so it should run off the UI thread
     * if those reads block.
     */
    public static List<HistoryEntry> loadHistory() {
        // The set drops a history entry whose url is bookmarked: bookmarks are added first and
        // kept.
        Set<HistoryEntry> entryList = new HashSet<HistoryEntry>();
        for (VideoItem video : DaoFactory.getBookmarkDao().getAll())
            entryList.add(new HistoryEntry(new FileItem(video.name,
                    video.url), true));
        for (FileItem fileItem : DaoFactory.getHistoryDao().getAll())
            entryList.add(new HistoryEntry(fileItem, false));
        // The set has no order, so sorting afterwards is what puts bookmarks first.
        List<HistoryEntry> list = new ArrayList<HistoryAdapter.HistoryEntry>(
                entryList);
        Collections.sort(list, sortComparator);
        return list;
    }

    /**
     * Resetting lastQuery also removes the search row, because headerCount depends on it.
     */
    public void clear() {
        synchronized (this) {
            filter.lastQuery = null;
            items.clear();
            filteredItems.clear();
        }
        notifyDataSetChanged();
    }

    // The search item is shown on top only while a query is active
    private int headerCount() {
        return filter.hasQuery() ? 1 : 0;
    }

    /**
     * The match is spanned from first inclusive to second exclusive; with no range, plain text
     * replaces any earlier highlight on a reused row.
     */
    private void highlightText(TextView titleView, Pair<Integer> range,
            String title) {
        if (range != null) {
            Spannable text = new SpannableString(title);
            text.setSpan(matchSpan, range.first, range.second,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(boldSpan, range.first, range.second,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(text);
        } else {
            titleView.setText(title);
        }
    }

    /**
     * Callbacks for row clicks and for the result of each published filter pass.
     */
    public interface HistoryListener {
        void onOpen(String url);

        void onSearch(String query);

        void onResultsChanged();

        void onResultsEmpty();
    }
}
