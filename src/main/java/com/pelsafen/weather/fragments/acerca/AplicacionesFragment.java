/*
 * Lists other apps and opens the store page of the one tapped. Four static parallel arrays hold
 * each app's name, title string, icon and package id at the same index. onActivityCreated sets an
 * AppListAdapter built from the activity. onListItemClick turns the tapped position into a Play
 * Store details URL and sends it to the host through AplicacionesCallbacks.
 */
package com.pelsafen.weather.fragments.acerca;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.pelsafen.weather.R;

/**
 * Lista de aplicaciones con enlace a Google Play.
 */
public class AplicacionesFragment extends ListFragment {

	/**
	 * All four arrays must keep the same length and order, since one index picks the same app in
	 * each; adding an app means adding an entry to every array at the same position.
	 */
	static final String[] appNames = new String[] {
        "Cuaderno del Profesor", "My App List", "aconTags", "365 Citas Célebres", "Widget Tiempo METEO",
        "Simple Widgets Tiempo METEO", "ccCamDroid" };
    static final int[] appTitleRes = new int[] {
        R.string.about_app_cuaderno, R.string.about_app_myapplist, R.string.about_app_acontags, R.string.about_app_citas_celebres,
        R.string.about_app_widgets, R.string.about_app_simple_widgets, R.string.about_app_cccam };
    static final int[] appIconRes = new int[] {
        R.drawable.cdp_icon, R.drawable.about_icono_myapplist, R.drawable.acontags_icon, R.drawable.citas_celebres_icon,
        R.drawable.widget_aemet_icon, R.drawable.simple_widget_aemet_icon, R.drawable.cccam_icon };
    static final String[] appPackages = new String[] {
    	"com.labeldroid.cuaderno.lite", "com.pelsafen.myapplist", "com.acontags.app", "com.labeldroid.citascelebres",
        "com.pelsafen.weather.widgets", "com.pelsafen.weather.simplewidgets", "com.difed.cccam" };

    /**
     * Set in onAttach from the host activity, which must implement AplicacionesCallbacks, and
     * nulled in onDetach.
     */
    private AplicacionesCallbacks listener;

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AplicacionesCallbacks) {
            listener = (AplicacionesCallbacks) activity;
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
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new AppListAdapter(getActivity()));
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (listener != null) {
			// position indexes appPackages directly, so the list rows must follow the arrays'
			// order; for example, tapping row 1 opens details?id=com.pelsafen.myapplist.
			Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+appPackages[position]));
		    listener.openIntent(appIntent);
		}
	}
}
