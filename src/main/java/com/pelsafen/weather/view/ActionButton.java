/*
 * Wraps a menu item's custom action view as a toolbar button. The constructor reads the item's id,
 * title and icon, and finds the icon and progress children inside the action view. Taps on the
 * icon are passed as the item id to a weakly held OnActionClickListener. Long presses show the
 * title in a toast placed near the button, and setLoading swaps the icon for the progress view.
 */
package com.pelsafen.weather.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;

import java.lang.ref.WeakReference;

/**
 * Boton de la barra superior.
 */
public class ActionButton implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Held weakly so the button does not keep the listener alive; once the listener is collected,
	 * taps are ignored.
	 */
	private WeakReference<OnActionClickListener> listenerRef;
	private CharSequence title;

	private int itemId;

	private ImageView icon;
	private View progress;
	
	public ActionButton(final MenuItem item, final OnActionClickListener listener) {
		this(item);
		setListener(listener);
	}
	
	public ActionButton(MenuItem item) {
		itemId = item.getItemId();
		title = item.getTitle();
	
		// The action view must contain an ImageView with android.R.id.icon and a view with
		// android.R.id.progress, because both are used below without null checks.
		View actionView = MenuItemCompat.getActionView(item);
		
		icon = (ImageView) actionView.findViewById(android.R.id.icon);
		if (item.getIcon() != null) {
			icon.setImageDrawable(item.getIcon());
		}
		progress = actionView.findViewById(android.R.id.progress);
		
		icon.setOnClickListener(this);
		icon.setOnLongClickListener(this);
	}

	/**
	 * Para desencadenar una accion por parte del usuario.
	 */
	public interface OnActionClickListener {
		void onAction(int actionId);
	}

	public void setListener(final OnActionClickListener listener) {
		listenerRef = new WeakReference<OnActionClickListener>(listener);
	}

	@Override
	public void onClick(View v) {
		// listenerRef is assigned only in setListener, so the one-argument constructor needs
		// setListener to run before the first tap.
		final OnActionClickListener listener = listenerRef.get();
		if (listener != null) {
			listener.onAction(itemId);
		}
	}

	/**
	 * Muestra un tooltip con la descripcion.
	 */
	@Override
	public boolean onLongClick(final View v) {
        if (title != null) {
            final int[] screenPos = new int[2];
            final Rect displayFrame = new Rect();
            v.getLocationOnScreen(screenPos);
            v.getWindowVisibleDisplayFrame(displayFrame);

            final Context context = v.getContext();
            final int width = v.getWidth();
            final int height = v.getHeight();
            final int midy = screenPos[1] + height / 2;
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            Toast cheatSheet = Toast.makeText(context, title, Toast.LENGTH_SHORT);
            // When the button's vertical middle lies within the visible frame's height, the
            // toast's right edge is anchored at the button's horizontal center. For example,
            // screenWidth 1080, left 960 and width 96 give an offset of 1080 - 960 - 48 = 72 px
            // from the right. Otherwise the toast is centered at the bottom.
            if (midy < displayFrame.height()) {
                cheatSheet.setGravity(Gravity.TOP | Gravity.RIGHT, screenWidth - screenPos[0] - width / 2, height);
            } else {
                cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
            }
            cheatSheet.show();
            // Consumes the long press; without a title, returning false lets default handling run.
            return true;
        }
        return false;
	}
	
	public void setLoading(final boolean loading) {
		icon.setVisibility(loading ? View.GONE : View.VISIBLE);
		progress.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
}
