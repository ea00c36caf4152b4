package com.nortenix.nortenix.externView;

import android.text.Editable;
import android.text.TextWatcher;

class SearchTextWatcher implements TextWatcher {
	final TransActivity owner;

	SearchTextWatcher(TransActivity owner){
		this.owner = owner;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit searches the transfer records for the whole text; an empty box reloads the first page.
		owner.searchTrans(s.toString());
	}
}
