package com.pelsafen.weather.holder;

import android.util.SparseArray;
import android.view.View;

public abstract class BaseViewHolder<T> implements ViewHolder<T> {

	/**
	 * Looks up a child view by id, caching the result in a {@link SparseArray}
	 * stored as the parent's tag.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T findCachedView(View parent, int id) {
		// The parent's tag is reserved for this cache; any other tag object on the parent makes
		// this cast fail.
		SparseArray<View> cache = (SparseArray<View>) parent.getTag();
        if (cache == null) {
            cache = new SparseArray<View>();
            parent.setTag(cache);
        }
        View child = cache.get(id);
        // An id with no view caches null, so it is searched again on each call.
        if (child == null) {
            child = parent.findViewById(id);
            cache.put(id, child);
        }
        return (T) child;
    }
}
