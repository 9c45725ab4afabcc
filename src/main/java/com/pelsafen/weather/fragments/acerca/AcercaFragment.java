/*
 * Shows the about screen: onCreateView inflates the layout, keeps the license TextView and makes
 * this fragment the click handler for the logo and three contact views. onActivityCreated then
 * starts a LicenseLoader on that TextView with the activity's assets. Each click becomes an
 * ACTION_VIEW intent for a link string resource, which is passed to the host activity through
 * AcercaCallbacks; onAttach requires that interface and onDetach clears it.
 */
package com.pelsafen.weather.fragments.acerca;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelsafen.weather.R;

/**
 * Fragment para mostrar informacion sobre la aplicacion.
 */
public class AcercaFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; onClick checks it for null, so a
     * click after detach starts nothing.
     */
    private AcercaCallbacks listener;
    private TextView licenseView;

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement AcercaCallbacks fails here on attach instead of failing
        // later on a link click.
        if (activity instanceof AcercaCallbacks) {
            listener = (AcercaCallbacks) activity;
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
        View view = inflater.inflate(R.layout.fragment_contacto, container, false);
        // Kept in a field because the loader is started later, in onActivityCreated, which runs
        // after this method.
        licenseView = (TextView)view.findViewById(R.id.about_license);
        view.findViewById(R.id.logo).setOnClickListener(this);
        view.findViewById(R.id.about_twitter).setOnClickListener(this);
        view.findViewById(R.id.about_facebook).setOnClickListener(this);
        view.findViewById(R.id.about_gplus).setOnClickListener(this);
        return view;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new LicenseLoader(getActivity().getAssets(), licenseView).execute();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Stays null for any view id other than the four registered in onCreateView, and the null
        // check below then skips sending an intent.
        Uri uri = null;
        if (v.getId() == R.id.logo) {
            uri = Uri.parse(getString(R.string.about_contact_web));
        }
        else if (v.getId() == R.id.about_twitter) {
            uri = Uri.parse(getString(R.string.about_contact_twitter));
        }
        else if (v.getId() == R.id.about_facebook) {
            uri = Uri.parse(getString(R.string.about_contact_facebook));
        }
        else if (v.getId() == R.id.about_gplus) {
            uri = Uri.parse(getString(R.string.about_contact_gplus));
        }
        if (this.listener != null && uri != null) {
        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
        	listener.openIntent(browserIntent);
        }
    }
}
