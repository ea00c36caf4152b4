/*
 * Sends clicks on an image viewer's two buttons to its share or save action, matching the clicked
 * view by identity; clicks on any other view are ignored.
 */
package com.nortenix.nortenix.chat;

import android.view.View;

class ImgViewClickListener implements View.OnClickListener
{
	final ImgViewActivity activity;
	ImgViewClickListener(ImgViewActivity parent)
	{
		activity = parent;
	}

	@Override
	public void onClick(View view)
	{
		if (view == activity.shareButton)
		{
			activity.shareImage();
		}
		else if (view == activity.downloadButton)
		{
			activity.saveImage();
		}
	}
}
