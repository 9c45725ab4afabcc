package app.core.format;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class ResultLoader<T> extends AsyncTaskLoader<T> {
    
    protected T result;
    
    public ResultLoader(Context context) {
        super(context);
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(T data) {
        // A result arriving after a reset is released
        if (isReset() && data != null) {
            releaseResult(data);
        }
        // The result is cached so that onStartLoading can redeliver it without reloading.
        T oldResult = this.result;
        this.result = data;
        
        // A stopped loader keeps the result but does not hand it to the client.
        if (isStarted()) {
            super.deliverResult(data);
        }
        
        if (oldResult != null && oldResult != data) {
            releaseResult(oldResult);
        }
    }
    
    /**
     * Releases the result of a canceled load.
     */
    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);
        releaseResult(data);
    }
    
    @Override
    protected void onReset() {
        super.onReset();
        
        // Ensure the loader is stopped
        onStopLoading();
        
        // After a reset, the cached result is released and dropped, so the next start loads again.
        if (result != null) {
            releaseResult(result);
            result = null;
        }
    }
    
    /* Runs on the UI thread */
    @Override
    protected void onStartLoading() {
        // A cached result is delivered immediately; only an empty cache starts a background load.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }
    
    /* Runs on the UI thread */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible
        cancelLoad();
    }
    
    protected void releaseResult(T obj) {
        // Subclasses override to free the result
    }
}
