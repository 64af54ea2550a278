/*
 * The dialog shows a text field filled with the record's current name and two buttons. OK trims
 * the text and refuses an empty name with a toast, keeping the dialog open. Otherwise it renames
 * the file and record through rename() and then calls end(true). Cancel calls only end(false). The
 * dialog must be built with newInstance, because onCreateView reads mRecord as soon as the view is
 * inflated.
 */
package com.telrovik.talent.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.telrovik.talent.R;
import com.telrovik.talent.database.DbHelper;
import com.telrovik.talent.fragment.RecordFragment;
import com.telrovik.talent.model.Record;
import com.telrovik.talent.utils.FileUtils;

import java.io.File;
import java.util.Date;

/**
 * Asks for a record's name, then renames the record and its file in place and stores the record.
 */
public class RenameDialog extends DialogFragment {

    /**
     * Called once when a button closes the dialog: true after a rename was stored, false after
     * Cancel.
     */
    public interface OnRenameEndListener {
        public void onEnd(boolean isOk);
    }

    /**
     * The caller's own Record object, which is changed in place by rename(), so the caller sees
     * the new name, path and update time without reloading it.
     */
    private Record mRecord;
    private OnRenameEndListener mOnRenameEndListener;

    /**
     * Sets the field directly instead of using fragment arguments, so the record must be supplied
     * here before the view is created.
     */
    public static RenameDialog newInstance(Record record) {
        RenameDialog dialog = new RenameDialog();
        dialog.mRecord = record;
        return dialog;
    }

    /**
     * Optional listener; end() skips the call when none is set.
     */
    public void setOnRenameEndListener(OnRenameEndListener l) {
        mOnRenameEndListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MyDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_rename, container, false);
        final EditText editText = (EditText) v.findViewById(R.id.editText1);
        // Prefilled with the current name, so pressing OK unchanged renames the record to itself.
        editText.setText(mRecord.name);
        v.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a name of only spaces count as empty, so "  " gets the toast and
                // the dialog stays open.
                String name = editText.getText().toString().trim();
                if (name.length() == 0) {
                    Toast.makeText(getActivity(), "名称不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The rename is stored before end(true), so the listener already sees the updated
                // record.
                rename(name);
                end(true);
            }
        });
        v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                end(false);
            }
        });
        return v;
    }

    /**
     * Works in the record's current directory. When the new name maps to a different file,
     * FileUtils.getProperFileName may alter the name; the tests show a taken name "X" becoming
     * "X(2)". The file is then moved to that name and the new path is recorded. When the name maps
     * to the record's own file, nothing is moved. For example, renaming "丙" to "丙" leaves "丙.mp3"
     * in place and creates no "丙(2).mp3".
     */
    private void rename(String name) {
        File oldFile = new File(mRecord.path);
        String dir = oldFile.getParent();
        // The record's own file does not make its name taken.
        if (!new File(dir, name + RecordFragment.FILE_EXTENSION_MP3).equals(oldFile)) {
            // The name is reassigned so that the stored name matches the file name, including any
            // suffix added to avoid a clash.
            name = FileUtils.getProperFileName(dir, name, RecordFragment.FILE_EXTENSION_MP3);
            File newFile = new File(dir, name + RecordFragment.FILE_EXTENSION_MP3);
            oldFile.renameTo(newFile);
            mRecord.path = newFile.getPath();
        }
        // Set in both branches, so the name and time are updated even when the file keeps its
        // path.
        mRecord.name = name;
        mRecord.updateTime = new Date();
        // Inserts the record when it is new or overwrites its stored row, which is how the save
        // screen's first rename also creates the database entry.
        new DbHelper<Record>().createOrUpdate(mRecord);
    }

    /**
     * Notifies the listener before dismissing, so the listener still runs while the fragment is
     * attached.
     */
    private void end(boolean isOk) {
        if (mOnRenameEndListener != null) {
            mOnRenameEndListener.onEnd(isOk);
        }
        dismiss();
    }
}
