/*
 * Builds a left menu drawer whose menu is a plain text list and whose content area shows one of
 * two fragments kept in an array. A tap on a menu row replaces the content fragment by that row's
 * position and closes the menu, and the first fragment is shown at creation.
 */
package com.telrovik.talent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telrovik.talent.fragment.RecordFragment;
import com.telrovik.talent.fragment.RecordListFragment;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Hosts the screens in the content of a left menu drawer. The menu lists the record screen and
 * the list screen, and a tap shows the chosen one.
 */
public class FragmentSample extends FragmentActivity {

    protected MenuDrawer mMenuDrawer;
    /**
     * Indexed by menu row position, so this order must match the two menu labels; the same
     * instances are reused each time a row is picked.
     */
    private Fragment[] mFragments = new Fragment[]{new RecordFragment(), new RecordListFragment()};
    /**
     * Starts at -1 so that the first showFragment(0) call is not skipped as already current.
     */
    private int mCurrent = -1;

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_CONTENT);

        ListView menu = new ListView(this);
        menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[]{"快速录音", "录音文件"}));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFragment(position);
                mMenuDrawer.closeMenu();
            }
        });
        mMenuDrawer.setMenuView(menu);
        showFragment(0);
    }

    private void showFragment(int position) {
        // Picking the row already shown does nothing, so no transaction replaces a fragment with
        // itself.
        if (position == mCurrent) {
            return;
        }
        mCurrent = position;
        getSupportFragmentManager().beginTransaction()
                .replace(mMenuDrawer.getContentContainer().getId(), mFragments[position])
                .commit();
    }
}
