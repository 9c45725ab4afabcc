package com.pelsafen.weather.holder;

/**
 * Marker interface for holders that render items into views.
 *
 * @param <T> model type bound into the view
 */
public interface ViewHolder<T> {
}
