/*
 * Sends both success and error to a single overrideResponse call, discarding the payload and error
 * details, and ignores the start event.
 */
package com.daltetra.trmedit.comm;

public abstract class OverrideResponseListener extends CommListener {

	@Override
	public void onCommStart() {
		//Do nothing
	}

	@Override
	public void onCommSuccess(Object object) {
		overrideResponse();
	}

	@Override
	public void onCommError(int code, String msg) {
		overrideResponse();
	}

	protected abstract void overrideResponse();
}
