/*
 * Implements a feedback form with a subject spinner filled from a string array, a message field
 * and a checkbox for adding device details. Pressing the send button builds a plain-text body and
 * hands an ACTION_SEND email intent to the host through ContactListener. The body holds the app
 * version name and code, the message, and optionally locale, build, display and screen data. The
 * views are looked up in onCreateView, the spinner adapter is set in onActivityCreated, and the
 * soft keyboard is hidden on pause.
 */
package com.pelsafen.weather.fragments.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.core.format.AppLogger;

import com.pelsafen.weather.R;

public class ContactFragment extends Fragment implements View.OnClickListener {
	
	private Spinner subjectSpinner;
	private EditText messageInput;
	private CheckBox includeInfo;
	private ContactListener listener;
	/**
	 * Appends the locale, the Build fields, the display metrics, reference density constants and
	 * the screen size in pixels. It reads the window manager, so it needs an attached activity.
	 * The deprecated Configuration.locale field is read here, which is why the warning is
	 * suppressed.
	 */
	@SuppressWarnings("deprecation")
	private void appendDeviceInfo(StringBuilder b) {
		Resources resources = getResources();
		if (resources != null) {
			Configuration config = resources.getConfiguration();
			// The locale line is added only when the configuration reports a locale.
			if (config != null && config.locale != null) {
				b.append("\nLocale: ").append(config.locale.toString());
			}
		}
		
		b.append("\n")
		.append("** Device:")
		.append("\n").append("Board: ").append(Build.BOARD)
		.append("\n").append("Brand: ").append(Build.BRAND)
		.append("\n").append("Device: ").append(Build.DEVICE)
		.append("\n").append("Model: ").append(Build.MODEL)
		.append("\n").append("Product: ").append(Build.PRODUCT)
		.append("\n").append("TAGS: ").append(Build.TAGS);
		
		b.append("\n")
		.append("** OS:")
		.append("\n").append("Build release ").append(Build.VERSION.RELEASE)
		.append(", Inc: ").append(Build.VERSION.INCREMENTAL)
		.append("\n").append("Display build: ").append(Build.DISPLAY)
		.append("\n").append("Finger print: ").append(Build.FINGERPRINT)
		.append("\n").append("Build ID: ").append(Build.ID)
		.append("\n").append("Time: ").append(Build.TIME)
		.append("\n").append("Type: ").append(Build.TYPE)
		.append("\n").append("User: ").append(Build.USER);

		// Density
		
		b.append("\n")
		.append("** Density:");
		
		DisplayMetrics metrics = new DisplayMetrics();
		// Fills the metrics from the default display of the activity's window.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		b.append("\n").append("density: ").append(metrics.density)
		.append("\n").append("densityDpi: ").append(metrics.densityDpi)
		.append("\n").append("scaledDensity: ").append(metrics.scaledDensity)
		.append("\n").append("xdpi: ").append(metrics.xdpi)
		.append("\n").append("ydpi: ").append(metrics.ydpi)
		.append("\n").append("** Density reference:")
		.append("\n").append("DENSITY_DEFAULT: ").append(DisplayMetrics.DENSITY_DEFAULT)
		.append("\n").append("DENSITY_LOW: ").append(DisplayMetrics.DENSITY_LOW)
		.append("\n").append("DENSITY_MEDIUM: ").append(DisplayMetrics.DENSITY_MEDIUM)
		.append("\n").append("DENSITY_HIGH: ").append(DisplayMetrics.DENSITY_HIGH);

		b.append("\n")
		.append("** Screen:")
		.append("\n").append("heightPixels: ").append(metrics.heightPixels)
		.append("\n").append("widthPixels: ").append(metrics.widthPixels);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Spinner entries come from R.array.ayuda_asunto, shown with the platform's simple spinner
		// layouts.
		ArrayAdapter<CharSequence> subjectAdapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.ayuda_asunto, android.R.layout.simple_spinner_item);
		subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subjectSpinner.setAdapter(subjectAdapter);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ContactListener) {
			listener = (ContactListener)activity;
		} else {
			throw new IllegalStateException("Activity must implement " +
					"fragment's callback");
		}		
	}
	
	@Override
	public void onClick(View v) {
		String message = messageInput.getText().toString().trim();
		// The message is trimmed first, so a whitespace-only message counts as empty. The field
		// then shows an error and nothing is sent.
		if (message.length() == 0) {
			messageInput.setError("Por favor, indique un mensaje");
			return;
		}
		
		String subject = subjectSpinner.getSelectedItem().toString();
		StringBuilder b = new StringBuilder();
		b.append("Mensaje desde Tiempo METEO").append("\n")
		.append(" - Versión: ");
		// packageInfo stays null if the lookup fails, which leaves the version blank after
		// "Versión: ".
		PackageInfo packageInfo = null;
		try {
			PackageManager packageManager = getActivity().getPackageManager();
			packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(),0);
			b.append(packageInfo.versionName)
			.append(" (")
			.append(packageInfo.versionCode)
			.append(")");
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.getInstance().error("ContactoFragment", e);
		}
		
		b.append("\n").append("\n");
		b.append(message);
		
		// Device details are added only when the box is checked and the version lookup succeeded,
		// so a failed lookup also drops them.
		if (includeInfo.isChecked() && packageInfo != null) {
			b.append("\n").append("\n");
			appendDeviceInfo(b);
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// EXTRA_EMAIL takes an array, here holding the single address from
		// R.string.about_problem_mail.
		intent.putExtra(Intent.EXTRA_EMAIL,
				new String[]{getString(R.string.about_problem_mail)});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, b.toString());
		
		// listener is cleared in onDetach, in which case the intent is dropped.
		if (listener != null) {
			listener.onIntent(intent);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_comentarios, container, false);
		subjectSpinner = v.findViewById(R.id.asunto);
		messageInput = v.findViewById(R.id.mensaje);
		includeInfo = v.findViewById(R.id.informacion);
		v.findViewById(R.id.about_help_mail).setOnClickListener(this);
		return v;
	}
	
	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}
	
	/**
	 * Hides the soft keyboard using the message field's window token before the fragment pauses.
	 */
	@Override
	public void onPause() {
		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
		super.onPause();
	}
	
	/**
	 * The host receives the finished send intent through this interface.
	 */
	public interface ContactListener {
		
		void onIntent(Intent i);
		
	}
	
}
