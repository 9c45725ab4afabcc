/*
 * Backs a list from a cursor whose column 0 is a code and column 1 a name. newView inflates a
 * layout whose root must be a TextView, because bindView casts it to show the name. bindView also
 * stores the code and name as keyed view tags so later code can read them from the row.
 */
package com.pelsafen.weather.view;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.pelsafen.weather.R;

public class MapCursorAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	
	public MapCursorAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String nombre = cursor.getString(1);
		view.setTag(R.id.codigo_mapa, cursor.getString(0));
		view.setTag(R.id.nombre_mapa, nombre);
		((TextView)view).setText(nombre);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.simple_texto_item, parent, false);
	}

}
