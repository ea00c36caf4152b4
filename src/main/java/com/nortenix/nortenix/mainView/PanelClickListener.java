/*
 * Dispatches panel toolbar clicks by comparing the view by identity with the back, forward and
 * menu buttons; clicks on any other view do nothing.
 */
package com.nortenix.nortenix.mainView;

import android.view.View;

class PanelClickListener implements View.OnClickListener {
    final ActivityPanel panel;

    PanelClickListener(final ActivityPanel panel){
        this.panel = panel;
    }

    @Override
    public void onClick(View view) {
        if(view == panel.backButton) {
            panel.goBack();
        }else if(view == panel.forwardButton){
            panel.goForward();
        }else if(view == panel.menuButton){
            panel.showMenu();
        }
    }
}
