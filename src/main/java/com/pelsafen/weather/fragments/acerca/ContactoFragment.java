/*
 * Builds a feedback email from a form. onCreateView keeps the subject spinner, message field and
 * info checkbox and wires the send view to onClick, and onActivityCreated fills the spinner from a
 * string array. onClick checks that there is a message and builds a plain-text body with the app
 * version. If the checkbox is ticked, it also adds device, OS and screen details, then hands an
 * ACTION_SEND intent to the host via ContactoCallbacks. onPause hides the soft keyboard tied to
 * the message field.
 */
package com.pelsafen.weather.fragments.acerca;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.pelsafen.util.Logger;
import com.pelsafen.weather.R;

/**
 * Fragment que muestra un formulario para que el usuario pueda enviar sus
 * comentarios o informar de algún problema con la aplicación.
 */
public class ContactoFragment extends Fragment implements View.OnClickListener {

	private EditText messageField;
	private Spinner subjectSpinner;
	private CheckBox infoCheckBox;
	/**
	 * Host activity, captured in onAttach and cleared in onDetach; onClick sends the intent only
	 * while it is set.
	 */
	private ContactoCallbacks listener;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching to an activity without ContactoCallbacks throws at once, so the missing
		// callback shows up on attach instead of on the first send.
		if (activity instanceof ContactoCallbacks) {
			listener = (ContactoCallbacks)activity;
		}
		else throw new IllegalStateException("Activity must implement fragment's callback");
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_comentarios, container, false);
        subjectSpinner = (Spinner)view.findViewById(R.id.asunto);
        messageField = (EditText)view.findViewById(R.id.mensaje);
        infoCheckBox = (CheckBox)view.findViewById(R.id.informacion);
        view.findViewById(R.id.about_help_mail).setOnClickListener(this);
        return view;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Items come from the ayuda_asunto string array; the selected item's text later becomes
        // the mail subject in onClick.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
        		R.array.ayuda_asunto, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        subjectSpinner.setAdapter(adapter);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// Uses the message field's window token, so the keyboard opened for typing is closed when
		// the fragment is paused.
		imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Because of the trim, a message of only spaces or newlines counts as empty: the field
		// shows the error and nothing is sent.
		String body = messageField.getText().toString().trim();
        if (body.length() == 0) {
        	messageField.setError("Por favor, indique un mensaje");
        }
        else {
        	// The subject is the text of whichever ayuda_asunto entry is selected in the spinner.
        	String mailSubject = subjectSpinner.getSelectedItem().toString();
        	StringBuilder stringBuilder = new StringBuilder();
        	stringBuilder.append("Mensaje desde Tiempo METEO\n");
        	stringBuilder.append(" - Versión: ");
        	PackageInfo packageInfo = null;
			// If the package lookup fails, the exception is logged and the version line stays as "
			// - Versión: " with nothing after it. packageInfo then stays null, which also leaves
			// out the device details below.
			try {
				packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				// Appends versionName followed by versionCode in parentheses, for example 2.1
				// (21).
				stringBuilder.append(packageInfo.versionName).append(" (").append(packageInfo.versionCode).append(")");
			} catch (PackageManager.NameNotFoundException e) {
				Logger.getInstance().logException("ContactoFragment", e);
			}
        	stringBuilder.append("\n\n");
        	stringBuilder.append(body);
        	// Device details need both a ticked checkbox and a successful package lookup; if
        	// either is missing, the body holds only the header, the version line and the message.
        	if (infoCheckBox.isChecked() && packageInfo != null) {
                stringBuilder.append("\n\n");
                Resources resources = getResources();
                // The locale line is added only when resources, configuration and locale are all
                // present; the sections after it are added regardless.
                if (resources != null) {
                	Configuration configuration = resources.getConfiguration();
                	if (configuration != null && configuration.locale != null) {
                		stringBuilder.append("\nLocale: ").append(configuration.locale.toString());
                	}
                }
                stringBuilder.append("\n** Device:");
                stringBuilder.append("\nBoard: ").append(Build.BOARD);
                stringBuilder.append("\nBrand: ").append(Build.BRAND);
                stringBuilder.append("\nDevice: ").append(Build.DEVICE);
                stringBuilder.append("\nModel: ").append(Build.MODEL);
                stringBuilder.append("\nProduct: ").append(Build.PRODUCT);
                stringBuilder.append("\nTAGS: ").append(Build.TAGS);
                stringBuilder.append("\n** OS:");
                stringBuilder.append("\nBuild release ").append(Build.VERSION.RELEASE).append(", Inc: ").append(Build.VERSION.INCREMENTAL);
                stringBuilder.append("\nDisplay build: ").append(Build.DISPLAY);
                stringBuilder.append("\nFinger print: ").append(Build.FINGERPRINT);
                stringBuilder.append("\nBuild ID: ").append(Build.ID);
                stringBuilder.append("\nTime: ").append(Build.TIME);
                stringBuilder.append("\nType: ").append(Build.TYPE);
                stringBuilder.append("\nUser: ").append(Build.USER);
                stringBuilder.append("\n** Density:");
                // Fills metrics from the activity window's default display; the section after it
                // prints the platform's fixed DENSITY_* constants next to these measured values.
                DisplayMetrics metrics = new DisplayMetrics();
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                display.getMetrics(metrics);
                stringBuilder.append("\ndensity: ").append(metrics.density);
                stringBuilder.append("\ndensityDpi: ").append(metrics.densityDpi);
                stringBuilder.append("\nscaledDensity: ").append(metrics.scaledDensity);
                stringBuilder.append("\nxdpi: ").append(metrics.xdpi);
                stringBuilder.append("\nydpi: ").append(metrics.ydpi);
                stringBuilder.append("\n** Density reference:");
                stringBuilder.append("\nDENSITY_DEFAULT: ").append(DisplayMetrics.DENSITY_DEFAULT);
                stringBuilder.append("\nDENSITY_LOW: ").append(DisplayMetrics.DENSITY_LOW);
                stringBuilder.append("\nDENSITY_MEDIUM: ").append(DisplayMetrics.DENSITY_MEDIUM);
                stringBuilder.append("\nDENSITY_HIGH: ").append(DisplayMetrics.DENSITY_HIGH);
                stringBuilder.append("\n** Screen:");
                stringBuilder.append("\nheightPixels: ").append(metrics.heightPixels);
                stringBuilder.append("\nwidthPixels: ").append(metrics.widthPixels);
            }
            // ACTION_SEND with type text/plain goes to apps that accept shared text; EXTRA_EMAIL
            // takes an array, here holding the single address from about_problem_mail.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.about_problem_mail)});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailSubject);
            intent.putExtra(android.content.Intent.EXTRA_TEXT, stringBuilder.toString());
            // With no host attached, the built message is dropped without being sent.
            if (listener != null) listener.openIntent(intent);
        }
	}
}
