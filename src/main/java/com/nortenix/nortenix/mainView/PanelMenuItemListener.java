/*
 * Handles the panel's popup menu: the home, share and reload items call the matching panel
 * methods, and any other item is ignored.
 */
package com.nortenix.nortenix.mainView;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.nortenix.nortenix.R;

class PanelMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final ActivityPanel panel;

    PanelMenuItemListener(final ActivityPanel panel){
        this.panel = panel;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            case R.id.home: {
                panel.goHome();
                break;
            }
            case R.id.share:
                panel.openUri();
                break;
            // reload is the last case, so it ends without a break.
            case R.id.reload:
                panel.reload();
        }


        // Returns false in every case, so PopupMenu is told the click was not consumed.
        return false;
    }
}
