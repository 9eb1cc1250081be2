/*
 * Shows the file picker as an AlertDialog whose content view holds a stack of RecyclerViews, one
 * per opened folder, with only the top list visible. The options come from the activity-scoped
 * FilePickerDialogParam, which is read on attach and again wherever needed. onStart opens the
 * initial folder once. Opening a subfolder pushes a new list and hides the previous one; going up
 * pops the top list, or at the bottom of the stack replaces it with the parent folder. The
 * positive button reports the top adapter's selected file to the params listener, and an optional
 * name field creates files in the current folder.
 */
package valnonix.apps.libcommon.dialog.fragment.filepicker.internal;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.R;
import valnonix.apps.libcommon.adapter.decoration.DividerDecoration;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.files.FilePaths;
import valnonix.apps.libcommon.text.ErrorClearingWatcher;
import valnonix.apps.libcommon.text.FormValidator;

public class FilePickerDialog extends DialogFragment {

    public static final String TAG = "b";

    private String initialPath;
    private boolean showHeader;
    /**
     * Stack of lists where the last element is the visible one and supplies currentAdapter; it is
     * empty until onStart opens the first folder.
     */
    private List<RecyclerView> listViews = new ArrayList<>();
    private View dialogView;
    private FrameLayout listContainer;
    private View emptyMessageContainer;
    private TextView emptyMessageHeader;
    private View emptyMessageSpacer;

    public static FilePickerDialog newInstance() {
        return new FilePickerDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreateDialog and onCreateView share one view, and ensureDialogView inflates it only
        // once, whichever method runs first.
        ensureDialogView();

        DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Only the visible list's adapter is consulted for the selection.
                FilePickerAdapter adapter = currentAdapter();
                if (adapter.hasSelection()) {
                    getParams().listener.onFileSelected(adapter.selectedFile);
                } else {
                    Toast.makeText(getActivity(), R.string.filePickerDialogNoFileSelectedMsg,
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The negative button has a no-op listener, so it only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getParams().title)
                .setView(dialogView)
                .setPositiveButton(R.string.filePickerDialogPositiveButton, positiveClickListener)
                .setNegativeButton(R.string.filePickerDialogNegativeButton, new Dialogs.NoOpClickListener())
                .create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ensureDialogView();
        return dialogView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The lists are built from these copied values, so the caller fills the activity-scoped
        // params before the fragment attaches.
        FilePickerDialogParam params = getParams();
        initialPath = params.initialPath;
        showHeader = params.showHeader;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The guard keeps a later onStart, such as after returning to the activity, from pushing
        // the initial folder again over the existing stack.
        if (listViews.isEmpty()) {
            openFolder(initialPath);
        }
    }

    private RecyclerView currentListView() {
        // Assumes at least one list is open; on an empty stack the index is -1 and get throws.
        int listIndex = listViews.size() - 1;
        return listViews.get(listIndex);
    }

    private FilePickerAdapter currentAdapter() {
        return (FilePickerAdapter) currentListView().getAdapter();
    }

    private void openFolder(String rootPath) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        FilePickerAdapter adapter = createAdapter(rootPath, layoutManager);
        // The observer keeps the empty message and header in step whenever this adapter reloads.
        adapter.registerAdapterDataObserver(new AdapterChangeObserver());

        RecyclerView listView = (RecyclerView) LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_file_picker_list, null);
        updateHeader(adapter.getHeaderText());
        listView.setAdapter(adapter);
        listView.setLayoutManager(layoutManager);
        listView.addItemDecoration(new DividerDecoration(getContext(), R.drawable.divider_file_picker, true));

        // addListView hides the previous list and refreshes the empty state for this new adapter.
        addListView(listView);
    }

    private FilePickerAdapter createAdapter(String rootPath, RecyclerView.LayoutManager layoutManager) {
        FilePickerDialogParam params = getParams();
        return new FilePickerAdapter(getActivity(), layoutManager, rootPath, params.fileFilter, params.nameMapper,
                showHeader, params.showAllFiles, new PickerCallback());
    }

    private void updateHeader(String headerText) {
        if (showHeader) {
            emptyMessageHeader.setVisibility(View.VISIBLE);
            emptyMessageHeader.setText(headerText);
        } else {
            emptyMessageHeader.setVisibility(View.GONE);
        }
    }

    private void addListView(RecyclerView listView) {
        // The previous list is hidden rather than removed, so popping back later restores it with
        // its rows and scroll position.
        if (listViews.size() > 0) {
            RecyclerView previousListVew = currentListView();
            previousListVew.setVisibility(View.GONE);
        }
        listViews.add(listView);
        listContainer.addView(listView);

        updateEmptyState();
    }

    private void ensureDialogView() {
        if (dialogView != null) {
            return;
        }
        dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_file_picker, null);
        bindViews(dialogView);
    }

    private void bindViews(View view) {
        FilePickerDialogParam params = getParams();

        listContainer = view.findViewById(R.id.listContainer);
        emptyMessageContainer = view.findViewById(R.id.emptyMsgContainer);
        emptyMessageHeader = view.findViewById(R.id.emptyMsgHeader);
        emptyMessageSpacer = view.findViewById(R.id.emptyMsgSpacerItem);

        // The name field is wired, and its container made visible, only when allowCreateFile is
        // set.
        if (params.allowCreateFile) {
            TextInputLayout fileNameLayout = view.findViewById(R.id.fileNameLayout);
            EditText fileNameField = fileNameLayout.findViewById(R.id.fileName);
            fileNameField.addTextChangedListener(new ErrorClearingWatcher(fileNameLayout));
            fileNameField.setText(params.hasInitialFileName() ? params.initialFileName : "");
            view.findViewById(R.id.createFileButton)
                    .setOnClickListener(new FileNameClickListener(fileNameLayout, fileNameField));
            view.findViewById(R.id.createFileContainer).setVisibility(View.VISIBLE);
        }
    }

    private void updateEmptyState() {
        FilePickerAdapter adapter = currentAdapter();

        // The message container shows for any empty folder, and the spacer only when the go-up row
        // is the sole row.
        emptyMessageContainer.setVisibility(adapter.isFolderEmpty() ? View.VISIBLE : View.GONE);
        emptyMessageSpacer.setVisibility(adapter.isEmptyListing() ? View.VISIBLE : View.GONE);
    }

    private FilePickerDialogParam getParams() {
        // Scoped to the activity, so the caller and every call here reach the same instance, which
        // outlives configuration changes.
        return ViewModelProviders.of(getActivity()).get(FilePickerDialogParam.class);
    }

    public static String getDialogTag() {
        return "filePickerDialog";
    }

    final class PickerCallback implements FilePickerAdapter.AdapterNavigationListener {

        // Pops the topmost pushed list if there is one, otherwise reopens the parent folder
        @Override
        public final void onGoUp() {
            // With a single list at the root there is nowhere to go, so the tap is ignored.
            if (listViews.size() < 2 && !currentAdapter().canGoUp()) {
                return;
            }

            // With two or more lists, the top list is removed from both the stack and the
            // container, and the one below is shown again.
            if (listViews.size() >= 2) {
                if (listViews.size() > 0) {
                    RecyclerView listViewToHide = currentListView();
                    listViews.remove(listViewToHide);
                    listContainer.removeView(listViewToHide);
                }
                if (listViews.size() > 0) {
                    currentListView().setVisibility(View.VISIBLE);

                    updateEmptyState();
                }
            } else {
                if (FilePaths.isSeparator(currentAdapter().rootPath)) {
                    return;
                }
                // At the bottom of the stack, the stack is cleared and the parent folder is opened
                // as its new single list.
                String upPath = FilePaths.getParentPath(currentAdapter().rootPath);
                listViews.clear();
                listContainer.removeAllViews();
                openFolder(upPath);
            }
        }

        @Override
        public final void onOpenFolder(String absolutePath) {
            openFolder(absolutePath);
        }
    }

    final class FileNameClickListener implements View.OnClickListener {

        private TextInputLayout layout;
        private EditText fileNameField;

        public FileNameClickListener(TextInputLayout layout, EditText fileNameField) {
            this.layout = layout;
            this.fileNameField = fileNameField;
        }

        @Override
        public final void onClick(View v) {
            // A null result means the field failed validation, so nothing is created.
            String fileName = FormValidator.requireText(getActivity(), fileNameField, layout,
                    R.string.filePickerDialogFileNameEmptyErrorMsg);
            if (fileName == null) {
                return;
            }

            // The mapper may change the typed name, and both the existence check and the creation
            // use the mapped name.
            final String targetFileName = getParams().nameMapper
                    .chooseName(currentAdapter().rootPath, fileName);

            File targetFile = currentAdapter().resolveFile(targetFileName);
            // An existing target needs confirmation first, because the adapter deletes it before
            // creating the new file.
            if (targetFile.exists()) {
                DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        createFile(targetFileName);
                    }
                };
                Dialogs.createYesNoDialogText(getActivity(),
                        getActivity().getString(R.string.filePickerFileOverrideDialogTitle),
                        getActivity().getString(R.string.filePickerFileOverrideDialogMessage,
                                targetFileName),
                        getActivity().getString(R.string.filePickerFileOverrideDialogPositiveButton),
                        getActivity().getString(R.string.filePickerFileOverrideDialogNegativeButton),
                        positiveClickListener,
                        new Dialogs.NoOpClickListener()).show();
            } else {
                createFile(targetFileName);
            }
        }

        final void createFile(String fileName) {
            currentAdapter().createFile(fileName);
            // The field is cleared even when creation fails, since the adapter reports the failure
            // with its own toast.
            fileNameField.setText("");
        }
    }

    final class AdapterChangeObserver extends RecyclerView.AdapterDataObserver {

        @Override
        public final void onChanged() {
            updateEmptyState();
            // Keeps the empty-state header showing the folder name of the top adapter.
            emptyMessageHeader.setText(currentAdapter().getHeaderText());
        }
    }
}
