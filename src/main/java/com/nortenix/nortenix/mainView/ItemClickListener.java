/*
 * Passes a tapped row's position to the owning CenterListView's openItem; the clicked view and row
 * id are not passed on.
 */
package com.nortenix.nortenix.mainView;

import android.view.View;
import android.widget.AdapterView;

/* package */ class ItemClickListener implements AdapterView.OnItemClickListener{

    final CenterListView owner;

    ItemClickListener(CenterListView owner){
        super();
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        owner.openItem(position);
    }
}
