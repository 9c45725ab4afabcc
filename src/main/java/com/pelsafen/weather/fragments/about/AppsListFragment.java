/*
 * Shows a fixed list of apps built from four parallel static arrays, all indexed by row position:
 * names, description string resources, icon drawables and package ids. Tapping a row builds a Play
 * Store details URL from the package at that position and passes an ACTION_VIEW intent to the host
 * through AppSelectionListener. onAttach throws if the host does not implement that interface. The
 * four arrays must keep the same length and order, because the row count comes from appNames and
 * the other arrays are read at the same position.
 */
package com.pelsafen.weather.fragments.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelsafen.weather.R;

public class AppsListFragment extends ListFragment {

	private AppSelectionListener listener;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter needs no data other than the static arrays.
		setListAdapter(new AppsAdapter(getActivity()));
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof AppSelectionListener) {
			listener = (AppSelectionListener)activity;
		} else {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}
	}
	
	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position,
			long id) {
		super.onListItemClick(l, v, position, id);
		// listener is null after onDetach, in which case the tap is ignored.
		if (listener != null) {
			// The position indexes appPackages directly; for example, the third row appends the
			// third package id to the URL.
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackages[position]);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			listener.onIntent(i);
		}
	}
	
	public interface AppSelectionListener {
		
		void onIntent(Intent intent);
		
	}
	
	/**
	 * Serves rows straight from the static arrays and keeps only an inflater.
	 */
	static class AppsAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		
		AppsAdapter(Context context) {
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			// The row count comes from appNames alone.
			return appNames.length;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return appNames[position];
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int,
		 * android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup root) {
			final AppViewHolder holder;
			if (convertView == null) {
				// Inflating with a null parent means the row root's layout parameters are not
				// resolved against the list.
				convertView = inflater.inflate(R.layout.acerca_aplicacion, null);

				holder = new AppViewHolder();
				holder.title = convertView
						.findViewById(R.id.titulo);
				holder.description = convertView
						.findViewById(R.id.descripcion);
				holder.icon = convertView
						.findViewById(R.id.imagen);
				// Storing the holder as the tag lets recycled rows skip the findViewById lookups.
				convertView.setTag(holder);
			} else {
				holder = (AppViewHolder)convertView.getTag();
			}
			holder.title.setText(appNames[position]);
			// The description and icon arrays hold resource ids, which setText and
			// setImageResource resolve.
			holder.description.setText(appDescriptions[position]);
			holder.icon.setImageResource(appIcons[position]);
			
			return convertView;
		}
		
	}
	
	/**
	 * Plain holder for the title, description and icon views of one row.
	 */
	static class AppViewHolder {
		
		TextView title;
		TextView description;
		ImageView icon;
		
	}
	
	/**
	 * Display names, one per row.
	 */
	static final String[] appNames = {
		"Cuaderno del Profesor",
		"My App List",
		"aconTags",
		"365 Citas Célebres",
		"Widget Tiempo METEO",
		"Simple Widgets Tiempo METEO",
		"ccCamDroid"
	};
	
	/**
	 * String resource ids for the descriptions, in the same order as appNames.
	 */
	static final int[] appDescriptions = {
		R.string.about_app_cuaderno,
		R.string.about_app_myapplist,
		R.string.about_app_acontags,
		R.string.about_app_citas_celebres,
		R.string.about_app_widgets,
		R.string.about_app_simple_widgets,
		R.string.about_app_cccam,
	};
	
	/**
	 * Drawable ids for the icons, in the same order as appNames.
	 */
	static final int[] appIcons = {
		R.drawable.cdp_icon,
		R.drawable.about_icono_myapplist,
		R.drawable.acontags_icon,
		R.drawable.citas_celebres_icon,
		R.drawable.widget_aemet_icon,
		R.drawable.simple_widget_aemet_icon,
		R.drawable.cccam_icon
	};
	
	/**
	 * Package ids that are appended to the store URL, in the same order as appNames.
	 */
	static final String[] appPackages = {
		"com.example.studioone.cuaderno.lite",
		"com.example.devteam.myapplist",
		"com.acontags.app",
		"com.example.studioone.citascelebres",
		"com.example.devteam.weather.widgets",
		"com.example.devteam.weather.simplewidgets",
		"com.example.studiotwo.cccam"
	};

}
