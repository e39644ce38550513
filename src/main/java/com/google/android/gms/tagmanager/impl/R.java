package com.google.android.gms.tagmanager.impl;

public final class R {

	public static final class string {

		public static final int tagmanager_preview_dialog_button;
		public static final int tagmanager_preview_dialog_message;
		public static final int tagmanager_preview_dialog_title;

		private string() {
		} // end Constructor


		static {
			tagmanager_preview_dialog_button = 0x7F0F0240;
			tagmanager_preview_dialog_message = 0x7F0F0241;
			tagmanager_preview_dialog_title = 0x7F0F0242;
		}

	}

	private R() {
	} // end Constructor

}
