/*
 * Wraps another CommListener and forwards each callback to it, doing nothing when none was given.
 * Success payloads pass through processResult first, so a subclass can reshape the data before the
 * wrapped listener sees it.
 */
package com.daltetra.trmedit.comm;

public class BaseCommListener extends CommListener {

	private CommListener listener;
	
	public BaseCommListener(){
		listener = null; 
	}
	
	public BaseCommListener(CommListener listener){
		this.listener = listener;
	}
	
	protected CommListener getListener() {
		return listener;
	}
	
	@Override
	public void onCommStart() {
		if (listener!=null)
			listener.onCommStart();
	}

	@Override
	public void onCommSuccess(Object object) {
		if (listener!=null)
			listener.onCommSuccess(processResult(object));
	}

	@Override
	public void onCommError(int code, String msg) {
		if (listener!=null)
			listener.onCommError(code, msg);
	}
	
	protected Object processResult(Object json){
		return json;
	}
}
