/*
 * Contract for fetching a value by key asynchronously, with the outcome reported to a cancellable
 * callback, plus reset and current-key controls.
 */
package com.obvatia.android.dataloader;

public interface AsyncDataLoader<Id, T> {

	public interface Callback<Id, T> {
		void onSuccess(Id key, T data);

		void onError(Id key, Throwable exception);
		
		void cancel();
	}

	/**
	 * Loads data 
	 */
	void load(Id id, AsyncDataLoader.Callback<Id, T> callback);

	void reset();
	
	public void setCurrentKey(Id key);
}
