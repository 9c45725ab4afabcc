/*
 * Lists saved locations as rows with a name, an optional parent name, a category label and a
 * colored bar chosen by location type. The adapter registers itself as click listener on every row
 * and on each row's overflow button. A row tap reports the location's id through
 * OnItemActionListener.onView, while the button opens a popup whose items call onView or onDelete.
 * setFavorites swaps the list and refreshes the view, and clicks are ignored until
 * setOnItemActionListener has been called.
 */
package com.pelsafen.weather.view;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.forecast.model.Location2;

import com.pelsafen.weather.R;
import com.pelsafen.weather.fragments.FavoritosFragment;

import java.util.List;

public class FavoritesAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * May be null; getCount then reports 0.
	 */
	private List<Location2> favorites;
	private OnItemActionListener listener;
	/**
	 * Maps a location type to a bar color; filled once in the constructor by initColors.
	 */
	private SparseIntArray colors;
	
	public FavoritesAdapter(Context context, List<Location2> favorites) {
		super();

		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.favorites = favorites;
		
		initColors(context);
	}

	@Override
	public int getCount() {
		return favorites == null ? 0 : favorites.size();
	}

	@Override
	public Object getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the location's own id rather than its list index, so this is the same value that
		// reaches the listener.
		return favorites.get(position).getPosition();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ViewHolder viewHolder = null;
		if (v == null) {
			v = inflater.inflate(R.layout.favorito_item, parent, false);
			// The click listeners and holder are wired only when a row is first inflated; recycled
			// rows reuse them.
			if (v != null) {
				viewHolder = new ViewHolder(v);
				v.setOnClickListener(this);
				viewHolder.actionButton.setOnClickListener(this);
				v.setTag(viewHolder);
			}
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (viewHolder != null) {
			Location2 favorito = (Location2) getItem(position);
			// Stored on every binding so a tap on a recycled row reports the location it currently
			// shows.
			viewHolder.favoriteId = favorito.getPosition();

			viewHolder.title.setText(favorito.getName());
			if (favorito.getParentName() == null) {
				// Clears the subtitle so a recycled row does not keep the previous location's
				// parent name.
				viewHolder.subtitle.setText(null);
			} else {
				viewHolder.subtitle.setText(favorito.getParentName());
			}
			viewHolder.detail.setText(FavoritosFragment.getCategoryName(favorito.getType()));

			// SparseIntArray.get returns 0 for types without an entry, which draws a fully
			// transparent bar.
			viewHolder.colorBar.setBackgroundColor(colors.get(favorito.getType()));
			// The button's tag carries the id that onClick hands to the popup actions.
			viewHolder.actionButton.setTag(favorito.getPosition());
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// The overflow button is recognized by its id and tag; any other view reaching here is
			// a row whose tag holds the ViewHolder.
			if (v.getId() == android.R.id.button1 && v.getTag() != null) {
				final Integer favoriteId = (Integer) v.getTag();
				PopupMenu popup = new PopupMenu(context, v);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Id 1 is the view entry added below; any other item, which here can only
						// be id 2, deletes.
						if (item.getItemId() == 1) {
							listener.onView(favoriteId);                                        
						} else {
							listener.onDelete(favoriteId);
						}
						return true;
					}
				});
				Menu menu = popup.getMenu();
				// These item ids must match the check in onMenuItemClick above.
				menu.add(Menu.NONE, 1, Menu.NONE, R.string.ver);
				menu.add(Menu.NONE, 2, Menu.NONE, R.string.eliminar);                   
				popup.show();
			} else {
				ViewHolder viewHolder = (ViewHolder) v.getTag();
				listener.onView(viewHolder.favoriteId);
			}
		}
	}
	
	public void setOnItemActionListener(OnItemActionListener listener) {
		this.listener = listener; 
	}
	
	public void setFavorites(List<Location2> favorites) {
		this.favorites = favorites;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView title;
		TextView subtitle;
		TextView detail;
		View colorBar;
		View actionButton;
		int favoriteId;

		ViewHolder(View v) {
			title = (TextView) v.findViewById(android.R.id.title);
			subtitle = (TextView) v.findViewById(android.R.id.text1);
			detail = (TextView) v.findViewById(android.R.id.text2);
			colorBar = v.findViewById(R.id.color);
			actionButton = v.findViewById(android.R.id.button1);
		}
	}

	public interface OnItemActionListener {
		void onView(int id);
		void onDelete(int id);
	}
	
	/**
	 * Keys are location type codes as returned by Location2.getType(); several types share a
	 * color.
	 */
	private void initColors(Context context) {
		colors = new SparseIntArray();

		colors.put(1, ContextCompat.getColor(context, R.color.holo_verde_claro));
		colors.put(2, ContextCompat.getColor(context, R.color.holo_morado_claro));
		colors.put(3, ContextCompat.getColor(context, R.color.holo_naranja_claro));
		colors.put(6, ContextCompat.getColor(context, R.color.holo_azul_oscuro));
		colors.put(7, ContextCompat.getColor(context, R.color.holo_morado_oscuro));
		colors.put(8, ContextCompat.getColor(context, R.color.holo_naranja_oscuro));
		colors.put(10, ContextCompat.getColor(context, R.color.negro));
		colors.put(11, ContextCompat.getColor(context, R.color.gris));
		colors.put(12, ContextCompat.getColor(context, R.color.holo_rojo_oscuro));
		colors.put(13, ContextCompat.getColor(context, R.color.holo_rojo_claro));
		colors.put(14, ContextCompat.getColor(context, R.color.holo_azul_claro));
		colors.put(4, ContextCompat.getColor(context, R.color.holo_verde_oscuro));
		colors.put(18, ContextCompat.getColor(context, R.color.holo_azul_oscuro));
		colors.put(19, ContextCompat.getColor(context, R.color.holo_azul_oscuro));
		colors.put(21, ContextCompat.getColor(context, R.color.holo_rojo_claro));
		colors.put(20, ContextCompat.getColor(context, R.color.holo_rojo_claro));
		colors.put(17, ContextCompat.getColor(context, R.color.holo_naranja_oscuro));
		colors.put(22, ContextCompat.getColor(context, R.color.holo_azul_claro));
		colors.put(23, ContextCompat.getColor(context, R.color.holo_rojo_oscuro));
	}
}
