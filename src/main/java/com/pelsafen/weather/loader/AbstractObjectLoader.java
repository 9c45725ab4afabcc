package com.pelsafen.weather.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader de tipo generico que carga un objeto directamente.
 *
 * @param <T> Tipo de dato cargado que extienda de {@link Object}
 */
public abstract class AbstractObjectLoader<T> extends AsyncTaskLoader<T> {

	/**
	 * A null result counts as no data, so every start forces a new load.
	 */
	private T result;

	public AbstractObjectLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(T result) {
		this.result = result;
		if (isStarted()) {
			super.deliverResult(result);
		}
	}

	@Override
	protected void onStartLoading() {
		// The cached result is delivered again at once. A reload happens only if content changed
		// or nothing is cached.
		if (result != null) {
			deliverResult(result);
		}

		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
}
