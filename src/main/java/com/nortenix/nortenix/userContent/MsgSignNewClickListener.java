/*
 * Routes clicks on the message editor's controls to the matching MsgSignNewActivity method by
 * comparing the clicked view with the activity's fields.
 */
package com.nortenix.nortenix.userContent;

import android.view.View;

/**
 * 用户点按按钮事件监听器
 */
class MsgSignNewClickListener implements View.OnClickListener
{
	final MsgSignNewActivity activity;
	
	//构造器
	MsgSignNewClickListener(MsgSignNewActivity act) {
		this.activity = act;
	}
	
	//响应用户点按各按钮的事件
	@Override
	public void onClick(View view)
	{
		// Runs before every dispatch; besides hiding the error, showError(0) clears any
		// in-progress send state.
		this.activity.showError(0);  //清除错误信息显示
		if(view == this.activity.memberSelButton ||
			view == this.activity.memberText) {
			//选择接收者
			this.activity.selectMember();
			return;
		}
		if(view == this.activity.attachSelButton ||
			view == this.activity.attachText) {
			//选择附件
			this.activity.pickAttachment();
			return;
		}
		if(view == this.activity.attachDelButton) {
			//清除已选择附件
			this.activity.clearAttachment();
			return;
		}
		if(view == this.activity.sendButton) {
			//发送留痕消息
			this.activity.sendMessage();
			return;
		}
		if(view == this.activity.backButton) {
			//关闭本屏幕
			this.activity.closeScreen();
			return;
		}
	}
}
