/*
 * Lists every entry of Community.COMMUNITIES and reports the tapped one to the host activity. The
 * adapter and the click handler both use the list position as the array index, so each row matches
 * the community it reports.
 */
package com.pelsafen.weather.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.weather.catalog.Community;

import com.pelsafen.weather.R;

public class ProvinceListFragment extends ListFragment {

	public interface OnProvinceSelectedListener {

		void onProvinceSelected(Community comunidad);
	}

	private OnProvinceSelectedListener listener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setListAdapter(new ProvinceAdapter(getActivity()));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Attaching to an activity that does not implement the callback throws at once.
		if (!(activity instanceof OnProvinceSelectedListener)) {
			throw new IllegalStateException("Activity must implement fragment's callback");
		}

		listener = (OnProvinceSelectedListener) activity;
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		if (listener != null) {
			// The position maps straight to the array entry; there is no header row, so index 0 is
			// the first community.
			listener.onProvinceSelected(Community.COMMUNITIES[position]);
		}
	}

	static class ProvinceAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ProvinceAdapter(Context context) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return Community.COMMUNITIES.length;
		}

		@Override
		public Object getItem(int position) {
			return Community.COMMUNITIES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused and only its text is replaced; the row layout's root must
			// be a TextView for this cast.
			TextView label = (TextView) convertView;
			if (label == null) {
				label = (TextView) inflater.inflate(R.layout.simple_texto_item, parent, false);
			}

			if (label != null) {
				label.setText(Community.COMMUNITIES[position].getNameResId());
			}

			return label;
		}
	}

}
