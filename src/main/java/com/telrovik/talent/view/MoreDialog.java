/*
 * Shows a two-row action list for one Record, which setRecord must supply before a row is tapped.
 * Row 0 sends the record's name and path to an external alarm app through a custom intent action
 * and logs an analytics event saying whether the launch worked. If the launch throws, the dialog
 * checks whether that app's package is present and offers to open its store page. Row 1 inserts
 * the recording into MediaStore as a ringtone and makes it the default incoming-call ringtone, and
 * either tap then dismisses this dialog.
 */
package com.telrovik.talent.view;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrovik.talent.R;
import com.telrovik.talent.model.Record;
import com.telrovik.talent.utils.UserDefault;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;

public class MoreDialog extends DialogFragment {

    /**
     * Row order matters: onItemClick maps position 0 to the alarm action and position 1 to the
     * ringtone action, so reordering this array changes what each row does.
     */
    private String[] mItems = new String[]{"设为闹钟铃声","设为来电铃声"};
    private Context mContext;
    private ListView mListView;
    /**
     * Read by both actions (name and path, plus time for the ringtone), so it has to be set
     * through setRecord before the dialog is shown.
     */
    private Record mRecord;

    public void setRecord(Record item) {
        mRecord = item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the default title bar, and the look comes from the MyDialog theme.
        setStyle(STYLE_NO_TITLE, R.style.MyDialog);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_more, container, false);
        // The activity context is kept for the adapter's inflater, the analytics calls, the
        // AlertDialog, the content resolver and the store intent.
        mContext = getActivity();
        mListView = (ListView) v.findViewById(R.id.listView1);
        // getView below inflates its own row layout, so the 0 resource id is not used to build
        // these rows.
        mListView.setAdapter(new ControlAdapter(mContext, 0, mItems));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
                switch (position) {
                    case 0:
                        shareToClock();
                        break;

                    case 1:
                        // Any failure while writing the media entry or changing the ringtone skips
                        // the success toast inside setRingtone and shows the failure toast.
                        try {
                            setRingtone();
                        }
                        catch (Exception e) {
                            Toast.makeText(getActivity(), "设置来电铃声失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                // Runs for every tap after the chosen action returns; the alert that the alarm
                // path may show is a separate dialog built on the activity context.
                dismiss();
            }
        });
        return v;
    }

    private class ControlAdapter extends ArrayAdapter<String> {

        public ControlAdapter(Context context, int textViewResourceId,
            String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a null convertView inflates a new row, and recycled rows are reused as they
            // are.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dialog_more_list_item, parent,
                    false);
            }
            TextView item = (TextView) convertView.findViewById(R.id.textView1);
            item.setText(getItem(position));
            // The last row gets the bottom selector (with two items, row 1, since getCount() - 1 =
            // 1) and every other row the plain one. Both branches set a background because a
            // recycled view may still carry the other one.
            if (position == getCount() - 1) {
                convertView.setBackgroundResource(R.drawable.more_control_list_bottom_selector);
            }
            else {
                convertView.setBackgroundResource(R.drawable.more_control_list_selector);
            }
            return convertView;
        }
    }

    /**
     * The startActivity call doubles as the check that the alarm app can take the action. Any
     * exception lands in the catch, which logs installed_clock=false, sets the
     * need_installed_clock flag and asks the user to install the app.
     */
    private void shareToClock() {
        try {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("name", mRecord.name);
            bundle.putString("path", mRecord.path);
            intent.putExtras(bundle);
            // Only an app that declares this action can receive the intent; when none does,
            // startActivity throws ActivityNotFoundException and the catch below runs.
            intent.setAction("com.clock.talent.view.add.ClockAddEditActivity.ADD_CLOCK_FROM_SOUND_RECORDING"); 
            getActivity().startActivity(intent);
            // The installed=true event is logged only after startActivity has returned without
            // throwing.
            HashMap<String, String> installedLabel = new HashMap<String, String>();
            installedLabel.put("installed_clock", "true");
            MobclickAgent.onEvent(mContext, "share_to_clock", installedLabel);
        }
        catch (Exception e) {
            HashMap<String, String> notInstalledLabel = new HashMap<String, String>();
            notInstalledLabel.put("installed_clock", "false");
            MobclickAgent.onEvent(mContext, "share_to_clock", notInstalledLabel);
            UserDefault.getInstance().setBool("need_installed_clock", true);
            // The message depends on this lookup: no package info gives the not-installed text,
            // while a found package that still lacks the action gives the version-too-low text.
            PackageInfo packageInfo = null;
            try {
                packageInfo = mContext.getPackageManager().getPackageInfo("com.clocktalent", 0);
            }
            catch (PackageManager.NameNotFoundException e1) {
                packageInfo = null;
                e.printStackTrace();
            }
            String msg = "";
            if(packageInfo == null){
                msg = "没有找到闹钟达人应用, 是否到应用商店下载?";
            }
            else{
                msg = "当前安装的闹钟达人版本过低，请安装版本1.3.0及以上版本?";
            }
            new AlertDialog.Builder(mContext)    
                .setTitle("需要安装闹钟达人")    
                .setMessage(msg)
                .setPositiveButton("确定",     
                new DialogInterface.OnClickListener() {    
                    public void onClick(DialogInterface dialog,     
                            int which) {    
                        try {
                            // Opens the store page through a market URI; if no app can handle it,
                            // the exception is caught and a toast reports that no store was found.
                            downloadApp("com.clocktalent");
                        }
                        catch (ActivityNotFoundException e) {
                            Toast.makeText(mContext, "没有找到应用商店", Toast.LENGTH_SHORT).show();
                        }
                    }    
                }) 
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    
                    // The cancel button only closes the alert.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                    }
                })
                .show(); 
        }
    }
    
    /**
     * Any runtime exception here, including the one for a failed insert, goes to the caller's
     * catch, which shows the failure toast. So the success toast at the end shows only when both
     * the insert and the ringtone change complete.
     */
    public void setRingtone() {
        // The event is sent before the insert, so it is counted even when setting the ringtone
        // fails.
        MobclickAgent.onEvent(mContext, "share_to_ringtone");
        File file = new File(mRecord.path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, mRecord.name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.ARTIST, "Madonna");
        values.put(MediaStore.Audio.Media.DURATION, mRecord.time);
        // These flags mark the new row as a ringtone only, not as a notification, alarm or music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
    
        // getContentUriForPath picks the internal or external audio table from the file path, and
        // insert returns the URI of the new row.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        Uri newUri = mContext.getContentResolver().insert(uri, values);
    
        // A null URI means no row was created; throwing here sends the caller to its failure toast
        // instead of setting a null ringtone.
        if (newUri == null) {
            throw new IllegalStateException("MediaStore insert failed for " + file);
        }
        // Only the incoming-call default changes; the alarm and notification defaults are left
        // alone.
        RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE,
                newUri);
        // The warning matters because the new media row points at this file's path.
        Toast.makeText(getActivity(), "成功设置为来电铃声, 请不要删除此录音", Toast.LENGTH_SHORT).show();
    }
    
    
    /**
     * Declares ActivityNotFoundException so the positive-button handler can catch the case where
     * no store app is present.
     */
    private void downloadApp(String thirdPartyPackage) throws ActivityNotFoundException {      
        Uri uri =Uri.parse("market://details?id="+thirdPartyPackage);      
        Intent it =new Intent(Intent.ACTION_VIEW, uri);      
        mContext.startActivity(it);      
     }    
}
