/*
 * Lists every saved Record in mRecords through a RecordListAdapter. Loading goes through
 * ThreadDispatcher: the first work item fills a temporary list from Record.getAll, and the second
 * copies that list in and refreshes. A toggle switches the adapter into edit mode, which shows
 * checkboxes and an action bar whose delete, rename and more buttons are enabled according to the
 * selection count. Delete removes the selected items from the list at once and then from the
 * database and disk on a new thread. Rename and more act on the first selected record through
 * dialogs.
 */
package com.telrovik.talent.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrovik.talent.R;
import com.telrovik.talent.adapter.RecordListAdapter;
import com.telrovik.talent.database.DbHelper;
import com.telrovik.talent.model.Record;
import com.telrovik.talent.utils.FileUtils;
import com.telrovik.talent.utils.ThreadDispatcher;
import com.telrovik.talent.view.MoreDialog;
import com.telrovik.talent.view.RenameDialog;

import java.util.ArrayList;

public class RecordListFragment extends Fragment {
    private ListView mListView;
    
    private RecordListAdapter mRecordListAdapter;
    /**
     * The adapter wraps this list directly, so any change to it needs notifyDataSetChanged.
     */
    private ArrayList<Record> mRecords = new ArrayList<Record>();
    private Context mContext;

    private ImageButton mEditModeControl;
    private ImageView mEditShadowView;
    private LinearLayout mEditLayout;
    private Button mDeleteButton;
    private Button mRenameButton;
    private Button mMoreButton;
    private TextView mEmptyTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_list, container, false);
        
        // The field outlives the view, so without this clear a recreated view would show old
        // records and then duplicates after loading.
        mRecords.clear();

        mEditModeControl = (ImageButton) v.findViewById(R.id.edit_mode_control);
        mEditModeControl.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onEditControlClick();
            }
        });
        mEditLayout = (LinearLayout) v.findViewById(R.id.edit_layout);
        mEditShadowView = (ImageView) v.findViewById(R.id.btn_edit_shadow);
        
        mDeleteButton = (Button) v.findViewById(R.id.btn_delete);
        mRenameButton = (Button) v.findViewById(R.id.btn_rename);
        mMoreButton = (Button) v.findViewById(R.id.btn_more);
        mDeleteButton.setOnClickListener(mOnDeleteClick);
        mRenameButton.setOnClickListener(mOnRenameClick);
        mMoreButton.setOnClickListener(mOnMoreClick);

        mListView = (ListView) v.findViewById(R.id.listview);
        mRecordListAdapter = new RecordListAdapter(getActivity(), 0, mRecords);
        mRecordListAdapter.setOnListSelectionChangeListener(mOnListSelectionChangeListener);
        mListView.setAdapter(mRecordListAdapter);

        mEmptyTextView = (TextView) v.findViewById(R.id.empty_textview);
        
        // The loader fills this separate list, and mRecords is only touched in the second work
        // item.
        final ArrayList<Record> tempArrayList = new ArrayList<Record>();
        new ThreadDispatcher().run(new ThreadDispatcher.ThreadWork() {
            @Override
            public void run() {
                ArrayList<Record> result = Record.getAll();
                if (result != null && result.size() > 0) {
                    tempArrayList.addAll(result);
                }
            }
        }, new ThreadDispatcher.ThreadWork() {

            @Override
            public void run() {
                // If nothing was loaded, the list and the empty text keep their current state.
                if (tempArrayList.size() > 0) {
                    mRecords.addAll(tempArrayList);
                    mEmptyTextView.setVisibility(mRecords.size() > 0 ? View.GONE : View.VISIBLE);
                    mRecordListAdapter.notifyDataSetChanged();
                }
            }
        });
        return v;
    }
    
    /**
     * 0 selected disables all three buttons and 1 enables all three. 2 or more enables only
     * delete, because rename and more act on a single record.
     */
    private RecordListAdapter.OnListSelectionChangeListener mOnListSelectionChangeListener = new RecordListAdapter.OnListSelectionChangeListener() {
        
        @Override
        public void onChange(int count) {
            if (count <= 0) {
                mDeleteButton.setEnabled(false);
                mRenameButton.setEnabled(false);
                mMoreButton.setEnabled(false);
            } else if (count == 1) {
                mDeleteButton.setEnabled(true);
                mRenameButton.setEnabled(true);
                mMoreButton.setEnabled(true);
            } else {
                mDeleteButton.setEnabled(true);
                mRenameButton.setEnabled(false);
                mMoreButton.setEnabled(false);
            }
        }
    };

    private View.OnClickListener mOnDeleteClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDeleteConfirmDialog();
        }
    };
    
    private void showDeleteConfirmDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        dialogBuilder.setTitle("确定要删除吗？");
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
                // A copy is needed because reset clears the same list that getSelectedItems
                // returns. Without it, items would be empty and nothing would be deleted.
                final ArrayList<Record> items = (ArrayList<Record>) mRecordListAdapter.getSelectedItems().clone();
                mRecordListAdapter.reset();
                mRecords.removeAll(items);
                mRecordListAdapter.notifyDataSetChanged();
                // When the last record is gone, edit mode is switched off, which also hides the
                // action bar.
                if (mRecords.size() == 0) {
                    onEditControlClick();
                }
                mEmptyTextView.setVisibility(mRecords.size() > 0 ? View.GONE : View.VISIBLE);
                // The list has already been updated. Database and file removal run afterwards on
                // their own thread, one record at a time.
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        DbHelper<Record> helper = new DbHelper<Record>();
                        for (Record record : items) {
                            helper.remove(record);

                            FileUtils.delFile(record.path);
                        }
                    }
                }).start();
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.show();
    }
    
    private View.OnClickListener mOnRenameClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Checking the size guards get(0). getSelectedItems also stops playback.
            if (mRecordListAdapter.getSelectedItems().size() != 0) {
                FragmentManager fm = getFragmentManager();
                RenameDialog newFragment = RenameDialog.newInstance(mRecordListAdapter.getSelectedItems().get(0));
                newFragment.setOnRenameEndListener(new RenameDialog.OnRenameEndListener() {
                    
                    @Override
                    public void onEnd(boolean success) {
                        // Refreshes the list so the row shows the new name, whatever the outcome.
                        mRecordListAdapter.notifyDataSetChanged();
                    }
                });
                newFragment.show(fm, "dialog");
            }
        }
    };
    
    private View.OnClickListener mOnMoreClick = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (mRecordListAdapter.getSelectedItems().size() != 0) {
                FragmentManager fm = getFragmentManager();
                MoreDialog dialog = new MoreDialog();
                dialog.setRecord(mRecordListAdapter.getSelectedItems().get(0));
                dialog.show(fm, "more_dialog");
            }
        }
    };
    
    @Override
    public void onPause() {
        super.onPause();
        mRecordListAdapter.onPause();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops and releases any playing audio when the list view is torn down.
        mRecordListAdapter.onDestroy();
    }
    
    /**
     * Flips edit mode, swaps the toggle icon, and shows or hides the action bar and its shadow.
     * Every switch also clears the selection and redraws the rows.
     */
    private void onEditControlClick() {
        if (mRecordListAdapter.isEditMode()) {
            mRecordListAdapter.setEditMode(false);
            mEditModeControl.setImageResource(R.drawable.btn_edit_control_selector);
        } else {
            mRecordListAdapter.setEditMode(true);
            mEditModeControl.setImageResource(R.drawable.btn_list_ok_selector);
        }
        mEditLayout.setVisibility(mRecordListAdapter.isEditMode() ? View.VISIBLE : View.GONE);
        mEditShadowView.setVisibility(mRecordListAdapter.isEditMode() ? View.VISIBLE : View.GONE);
        mRecordListAdapter.reset();
        mRecordListAdapter.notifyDataSetChanged();
        // reset does not notify the listener, so the buttons are disabled here directly.
        mOnListSelectionChangeListener.onChange(0);
    }
}
