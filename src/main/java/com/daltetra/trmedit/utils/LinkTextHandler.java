package com.daltetra.trmedit.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTextHandler extends LinkMovementMethod {

	private OnLinkListener onLinkListener;
	
	public interface OnLinkListener {
		public void onURLClicked(String url);
		public void onOtherLinkClicked();
	}

	@Override
	public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent event) {

		int action = event.getAction();

		if (action == MotionEvent.ACTION_UP) {

			int x = (int) event.getX();
			int y = (int) event.getY();

			// The touch point is moved into layout coordinates by removing padding and adding
			// scroll, so the line and offset lookup finds the tapped character.
			x -= textView.getTotalPaddingLeft();
			y -= textView.getTotalPaddingTop();

			x += textView.getScrollX();
			y += textView.getScrollY();

			Layout layout = textView.getLayout();
			int line = layout.getLineForVertical(y);
			int offset = layout.getOffsetForHorizontal(line, x);

			final URLSpan[] span = spannable.getSpans(offset, offset, URLSpan.class);
			if (span.length != 0) {

				// Only the first span at the offset is used.
				String link = span[0].getURL();

				if(link.startsWith("http://") || link.startsWith("https://")) {
					if(this.onLinkListener != null)
						this.onLinkListener.onURLClicked(link);
				} else {
					if(this.onLinkListener != null)
						this.onLinkListener.onOtherLinkClicked();
				}
			}
		}
		// Always returns false and never calls super.onTouchEvent, so the event is not consumed
		// and the base link handling does not run.
		return false;
	}

	public void setOnLinkListener(OnLinkListener listener) {
		this.onLinkListener = listener;
	}
}
