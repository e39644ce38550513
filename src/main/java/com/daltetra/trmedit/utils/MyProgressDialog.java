/*
 * Non-cancelable indeterminate progress dialog that uses the app's own drawable and, once shown,
 * the app's progress_dialog layout; the second constructor also sets a title.
 */
package com.daltetra.trmedit.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.daltetra.trmedit.R;

public class MyProgressDialog extends ProgressDialog{

	public MyProgressDialog(Activity mainActivity) {
		super(mainActivity);
		this.setIndeterminate(true);
		this.setCancelable(false);
		this.setIndeterminateDrawable(mainActivity.getResources().getDrawable(R.drawable.progress_horizontal));
	}

	public MyProgressDialog(Activity mainActivity, String title) {
		super(mainActivity);
		this.setIndeterminate(true);
		this.setCancelable(false);
		this.setIndeterminateDrawable(mainActivity.getResources().getDrawable(R.drawable.progress_horizontal));
		this.setTitle(title);
	}

	@Override
	public void show() {
		super.show();
		// The layout is set after super.show() so it replaces the content the dialog built while
		// being shown.
		setContentView(R.layout.progress_dialog);
	}
}
