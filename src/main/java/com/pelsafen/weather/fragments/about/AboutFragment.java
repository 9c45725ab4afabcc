/*
 * Builds the about screen. The license text is read from the EULA asset on a background thread,
 * and taps on the logo and three contact links become ACTION_VIEW intents handed to the host
 * through AboutListener. onAttach throws if the host does not implement that interface. The
 * license view is looked up in onCreateView, and the task starts in onActivityCreated, after the
 * view exists.
 */
package com.pelsafen.weather.fragments.about;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelsafen.weather.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class AboutFragment extends Fragment implements View.OnClickListener {

	private AboutListener listener;
	private TextView license;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The task receives its target view through the constructor, so execute passes no
		// parameters and doInBackground ignores its arguments.
		new LicenseLoadTask(getActivity().getAssets(), license).execute();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof AboutListener) {
			listener = (AboutListener)activity;
		} else {
			throw new IllegalStateException("Activity must implement " +
					"fragment's callback");
		}
	}
	
	@Override
	public void onClick(View v) {
		// For any other view, uri stays null and no intent is sent.
		Uri uri = null;
		if (v.getId() == R.id.logo) {
			uri = Uri.parse(getString(R.string.about_contact_web));
		} else if (v.getId() == R.id.about_twitter) {
			uri = Uri.parse(getString(R.string.about_contact_twitter));
		} else if (v.getId() == R.id.about_facebook) {
			uri = Uri.parse(getString(R.string.about_contact_facebook));
		} else if (v.getId() == R.id.about_gplus) {
			uri = Uri.parse(getString(R.string.about_contact_gplus));
		}
		
		// listener is null after onDetach, so clicks arriving after detach do nothing.
		if (listener != null && uri != null) {
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			listener.onIntent(i);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contacto, container, false);
		license = v.findViewById(R.id.about_license);
		v.findViewById(R.id.logo).setOnClickListener(this);
		v.findViewById(R.id.about_twitter).setOnClickListener(this);
		v.findViewById(R.id.about_facebook).setOnClickListener(this);
		v.findViewById(R.id.about_gplus).setOnClickListener(this);
		return v;
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	public interface AboutListener {
		
		void onIntent(Intent i);
		
	}
	
	/**
	 * Reads the asset in doInBackground on a worker thread and sets the text in onPostExecute on
	 * the main thread.
	 */
	static class LicenseLoadTask extends AsyncTask<TextView, Void, String> {

		private AssetManager assets;
		private TextView target;

		LicenseLoadTask(AssetManager assets, TextView target) {
			this.assets = assets;
			this.target = target;
		}
		
		@Override
		protected String doInBackground(TextView... params) {
			return readEula();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			target.setText(result);
		}
		
		/**
		 * Reads the asset line by line and appends '\n' after every line, including the last. An
		 * IOException yields an empty string, so the view is simply left blank.
		 */
		private String readEula() {
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(assets.open("EULA")));
				StringBuilder b = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					b.append(line).append('\n');
				}
				return b.toString();
			} catch (IOException e) {
				return "";
			} finally {
				closeQuietly(in);
			}
		}
		
		/**
		 * Errors from close are swallowed so that the finally block cannot replace the text
		 * already being returned.
		 */
		private void closeQuietly(Closeable closeable) {
			try {
				if (closeable != null) {
					closeable.close();
				}
			} catch (IOException ignored) {
			}
		}
		
	}

}
