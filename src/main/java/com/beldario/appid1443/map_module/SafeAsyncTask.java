/*
 * Wraps runInBackground in doInBackground, storing any thrown Throwable and returning null
 * instead, so callers check hasError and getErrorMessage after completion.
 */
package com.beldario.appid1443.map_module;

import android.os.AsyncTask;

public abstract class SafeAsyncTask<A, B, C> extends AsyncTask<A, B, C> {

	private Throwable error;

	public boolean hasError() {
		return error != null;
	}	
	
	public String getErrorMessage(){
		return hasError() ? error.getMessage() : "No Error";
	}
	
	@Override
	protected C doInBackground(A... params) {
		try {
			return runInBackground(params);
		} catch (Throwable e) {
			error = e;
			return null;
		}
	}
	
	protected abstract C runInBackground(A... params);
}
