package com.pelsafen.weather.loader;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Holds the last delivered Cursor and owns it. The cursor is closed when it is replaced, when the
 * loader is reset, or when its load is canceled.
 */
public abstract class AbstractCursorLoader extends AsyncTaskLoader<Cursor> {

    protected Cursor cursor;
    protected boolean forceReload;

    /**
     * Creates a new instance of this loader.
     *
     * @param context     The application context.
     */
    public AbstractCursorLoader(Context context, boolean forceReload) {
        super(context);
        this.forceReload = forceReload;
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Release the Cursor
        if (cursor != null && !cursor.isClosed()) {
            // The running load was canceled just before this, so a result that still arrives goes
            // through the reset branch of deliverResult and never reuses this cursor.
            cursor.close();
        }
        cursor = null;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // If we have a Cursor, deliver it
        if (cursor != null) {
            deliverResult(cursor);
        }

        // If the data has changed or we have no cursor, force a load
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible
        cancelLoad();
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // A result that arrives after reset has no owner, so it is closed here and dropped.
        if (isReset()) {
            // An async query came in while the loader is reset
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        // The old cursor is closed only after the new one has been handed on, and never when the
        // same instance is delivered again.
        if (oldCursor != null && oldCursor != cursor
                && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

}
