/*
 * Lists the entries of one folder in a RecyclerView for the file picker. Rows appear in this
 * order: an optional header with the mapped folder name, a go-up row whenever the folder is not
 * the separator root, then the file rows. loadFiles builds the file list in three steps: it
 * applies the caller's FilenameFilter, drops hidden names unless all files are shown, and puts
 * sorted directories ahead of sorted regular files. Tapping a file toggles selectedFile and
 * reloads the list, while tapping a folder or the go-up row passes navigation to the
 * AdapterNavigationListener. rootPath and selectedFile are package-visible so the dialog can read
 * the current folder and the chosen file.
 */
package valnonix.apps.libcommon.dialog.fragment.filepicker.internal;

import android.app.Activity;
import android.support.v4.os.ConfigurationCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.LayoutManager;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.dialog.fragment.filepicker.FileNameMapper;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.files.FileTypes;
import valnonix.apps.libcommon.log.Logger;

public class FilePickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String logTag = "a";

    private Activity activity;
    private LayoutManager layoutManager;
    private FilenameFilter fileFilter;
    private FileNameMapper nameMapper;
    private boolean showHeader;
    private boolean showAllFiles;
    private AdapterNavigationListener navigationListener;

    /**
     * Never reassigned in this class; the dialog moves to another folder by building a new adapter
     * for it.
     */
    String rootPath;
    /**
     * Null means no selection; otherwise it holds a regular file set by a tap or by createFile,
     * and tapping that file again clears it.
     */
    File selectedFile;

    /**
     * Holds only the file rows, so a file row at adapter position p reads files.get(p -
     * getHeaderCount()).
     */
    private List<File> files;

    public FilePickerAdapter(Activity activity, LayoutManager layoutManager, String initialPath,
            FilenameFilter fileFilter, FileNameMapper nameMapper, boolean showHeader, boolean showAllFiles,
            AdapterNavigationListener navigationListener) {
        this.activity = activity;
        this.layoutManager = layoutManager;
        this.rootPath = initialPath;
        this.fileFilter = fileFilter;
        this.nameMapper = nameMapper;
        this.showHeader = showHeader;
        this.showAllFiles = showAllFiles;
        this.navigationListener = navigationListener;

        // The folder is read here and afterwards only through reload, so outside changes show up
        // after the next selection toggle or file creation.
        this.files = loadFiles();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType values come from getItemViewType; the file and go-up holders attach their own
        // click listeners, while the header holder has none.
        if (viewType == 0) {
            View headerView = LayoutInflater.from(activity)
                    .inflate(R.layout.dialog_file_picker_list_header, parent, false);
            return new HeaderViewHolder(headerView);
        } else if (viewType == 1) {
            View fileView = LayoutInflater.from(activity)
                    .inflate(R.layout.dialog_file_picker_list_item_go_up, parent, false);
            return new GoUpViewHolder(fileView);
        } else {
            View fileView = LayoutInflater.from(activity)
                    .inflate(R.layout.dialog_file_picker_list_item, parent, false);
            return new FileViewHolder(fileView);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The go-up row has nothing to bind. For a file row with both header and go-up shown,
        // getHeaderCount is 2, so position 2 binds files.get(0).
        if (holder.getItemViewType() == 2) {
            FileViewHolder fileVh = (FileViewHolder) holder;
            fileVh.file = files.get(position - getHeaderCount());
            File file = fileVh.file;
            String ext = FilePaths.getExtension(file.getName());
            // Icon precedence is folder first, then the check mark for the selected file, then the
            // category of the extension; any unrecognised category falls back to the text icon.
            if (file.isDirectory()) {
                setIconResource(fileVh, R.drawable.ic_filetype_folder_with_bg);
            } else {
                if (isSelectedFile(file)) {
                    setIconResource(fileVh, R.drawable.ic_filetype_checked_with_bg);
                } else {
                    switch (FileTypes.categoryOf(ext)) {
                        case VIDEO:
                            setIconResource(fileVh, R.drawable.ic_filetype_video_with_bg);
                            break;
                        case AUDIO:
                            setIconResource(fileVh, R.drawable.ic_filetype_audio_with_bg);
                            break;
                        case IMAGE:
                            setIconResource(fileVh, R.drawable.ic_filetype_image_with_bg);
                            break;
                        default:
                            setIconResource(fileVh, R.drawable.ic_filetype_text_with_bg);
                            break;
                    }
                }
            }

            fileVh.nameView.setText(getDisplayName(fileVh.file));
            // The formatter is built on each bind from the configuration's first locale, giving
            // day, abbreviated month and year in that locale.
            fileVh.dateView.setText(new SimpleDateFormat("dd MMM yyyy",
                            ConfigurationCompat.getLocales(activity.getResources().getConfiguration()).get(0))
                    .format(fileVh.file.lastModified()));
            // The tag carries the File to FileClickListener, which reads it back from the clicked
            // view.
            fileVh.rootView.setTag(fileVh.file);
        } else if (holder.getItemViewType() == 0) {
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.headerLabel.setText(getHeaderText());
        }
    }

    // 0: header row, 1: go-up row, 2: file row
    @Override
    public int getItemViewType(int position) {
        // With header and go-up both shown, position 0 is the header, 1 is go-up and 2 onward are
        // files; without a header, go-up moves to position 0.
        if (position == 0 && showHeader) {
            return 0;
        } else if (position == (showHeader ? 1 : 0) && canGoUp()) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemCount() {
        return files.size() + getHeaderCount();
    }

    private int getHeaderCount() {
        // Counts the non-file rows above the first file, which is 0, 1 or 2.
        int headerCount = showHeader ? 1 : 0;
        headerCount = canGoUp() ? headerCount + 1 : headerCount;
        return headerCount;
    }

    public final String getHeaderText() {
        return nameMapper.toDisplayName(rootPath);
    }

    public final boolean hasSelection() {
        return selectedFile != null;
    }

    public final boolean isFolderEmpty() {
        return files.isEmpty();
    }

    /**
     * True only when the folder has no entries but is not the root, so the list shows just the
     * go-up row; the dialog shows a spacer in that case.
     */
    public final boolean isEmptyListing() {
        return isFolderEmpty() && canGoUp();
    }

    public final boolean canGoUp() {
        // The root is recognised by rootPath being the separator itself, which hides the go-up row
        // there.
        return !FilePaths.isSeparator(rootPath);
    }

    public final void createFile(String fileName) {
        try {
            File file = resolveFile(fileName);
            // An existing file at that path is deleted first so that createNewFile can make a
            // fresh one; the dialog asks the user before calling this for a name that exists.
            file.delete();
            file.createNewFile();

            reload();

            // The new file is selected and scrolled to only if it survives the filter and hidden
            // check of the reloaded listing; the scroll target adds the header rows to its list
            // index.
            if (files.contains(file)) {
                selectedFile = file;
                layoutManager.scrollToPosition(files.indexOf(selectedFile) + getHeaderCount());
            }
        } catch (IOException e) {
            // On failure the error is logged, a toast shows the exception message, and the
            // selection is left unchanged.
            Logger.i(logTag);
            Toast.makeText(activity,
                    activity.getString(R.string.filePickerDialogCantCreateFileErrorMsg, e.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void reload() {
        files = loadFiles();
        // notifyDataSetChanged also fires the dialog's AdapterChangeObserver, which refreshes its
        // empty-state views.
        notifyDataSetChanged();
    }

    private String getDisplayName(File file) {
        return nameMapper.toDisplayName(file.getName());
    }

    final File resolveFile(String fileName) {
        return new File(rootPath, fileName);
    }

    private List<File> loadFiles() {
        List<File> files = FilePaths.listFiles(rootPath);
        List<File> results = filterByFilter(files);
        results = filterHidden(results);
        results = sortDirectoriesFirst(results);
        return results;
    }

    private List<File> filterByFilter(List<File> files) {
        List<File> results = new ArrayList<>(files.size());
        for (File file : files) {
            // The filter receives the parent directory and the bare name, as FilenameFilter.accept
            // expects.
            boolean hit = fileFilter.accept(file.getParentFile(), file.getName());
            if (hit) {
                results.add(file);
            }
        }
        return results;
    }

    private List<File> filterHidden(List<File> files) {
        if (showAllFiles) {
            return files;
        } else {
            List<File> results = new ArrayList<>(files.size());
            for (File file : files) {
                // The hidden test runs on the mapped display name, not on the raw file name.
                if (!FilePaths.isHidden(getDisplayName(file))) {
                    results.add(file);
                }
            }
            return results;
        }
    }

    /**
     * Each group is sorted by File's natural path ordering and directories come first, so entries
     * b/, a.txt, a/ end up as a/, b/, a.txt.
     */
    private static List<File> sortDirectoriesFirst(List<File> files) {
        List<File> directories = new ArrayList<>(files.size());
        List<File> regularFiles = new ArrayList<>(files.size());
        for (File file : files) {
            if (file.isDirectory()) {
                directories.add(file);
            } else {
                regularFiles.add(file);
            }
        }
        Collections.sort(directories);
        Collections.sort(regularFiles);

        List<File> results = new ArrayList<>(files.size());
        results.addAll(directories);
        results.addAll(regularFiles);
        return results;
    }

    private static void setIconResource(FileViewHolder holder, int drawableRes) {
        holder.icon.setImageResource(drawableRes);
    }

    private boolean isSelectedFile(File file) {
        // File.equals compares abstract paths, so a reloaded File object with the same path still
        // matches.
        return hasSelection() && file.equals(selectedFile);
    }

    static class BaseViewHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public BaseViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }
    }

    final class FileViewHolder extends BaseViewHolder {
        public File file;

        public ImageView icon;
        public TextView nameView;
        public TextView dateView;

        public FileViewHolder(View fileView) {
            super(fileView);
            this.icon = fileView.findViewById(R.id.image);
            this.nameView = fileView.findViewById(R.id.name);
            this.dateView = fileView.findViewById(R.id.date);

            // The listener is an inner class so it can reach selectedFile, reload and
            // navigationListener.
            rootView.setOnClickListener(new FileClickListener());
        }
    }

    final class FileClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            File file = (File) v.getTag();
            if (file.isDirectory()) {
                navigationListener.onOpenFolder(file.getAbsolutePath());
            } else {
                // Tapping the selected file clears the selection and tapping any other file
                // replaces it; reload rebinds every row so the check icon moves.
                selectedFile = isSelectedFile(file) ? null : file;
                reload();
            }
        }
    }

    final class GoUpViewHolder extends BaseViewHolder {

        public GoUpViewHolder(View fileView) {
            super(fileView);
            rootView.setOnClickListener(new GoUpClickListener());
        }
    }

    final class GoUpClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            navigationListener.onGoUp();
        }
    }

    static final class HeaderViewHolder extends BaseViewHolder {
        public TextView headerLabel;

        public HeaderViewHolder(View headerView) {
            super(headerView);
            // The header layout's root view is itself the TextView.
            this.headerLabel = (TextView) headerView;
        }
    }

    /**
     * Implemented by the dialog, which pushes a list for onOpenFolder and pops a list or opens the
     * parent folder for onGoUp.
     */
    public interface AdapterNavigationListener {

        void onGoUp();

        void onOpenFolder(String path);
    }
}
