/*
 * When a face in the activity's emoticon grid is tapped, wraps the emoticon's hash in an img tag
 * with a "face/" source. Html.fromHtml then embeds the picture through the activity's image
 * getter, and the result is appended to the input field.
 */
package com.nortenix.nortenix.chat;

import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;

import com.nortenix.globalData.Emoticon;

class ChatFaceClickListener implements AdapterView.OnItemClickListener {

    final ChatActivity activity;
    ChatFaceClickListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Emoticon eo = (Emoticon) activity.gridFaces.getItemAtPosition(position);
        // A tap that yields no item changes nothing.
        if(eo == null)
            return;

        Spanned chatText = Html.fromHtml("<img src=\"face/" + eo.hash + "\" />", activity.chatUtil.imageGetter, null);
        activity.inputText.getText().append(chatText);
    }
}
