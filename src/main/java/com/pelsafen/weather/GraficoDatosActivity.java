/*
 * Shows a grid of line charts, one per weather series, over the timestamps passed in the launching
 * intent. onCreate reads the "fechas" millisecond array and turns it into Dates. Based on the
 * "tipo" extra, it then builds either a six-chart detail adapter or a three-chart summary adapter,
 * whose chained setters store the series arrays. Each adapter's getView picks a series, unit
 * suffix and color by grid position, so the static unit and color arrays must keep the same order
 * as getItem's titles. The ad banner follows the activity's pause, resume and destroy callbacks.
 */
package com.pelsafen.weather;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.format.LocaleDateFormats;

import com.pelsafen.weather.view.AdBanner;
import com.pelsafen.weather.view.BaseFragmentActivity;
import com.pelsafen.weather.view.GraficoLineasView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GraficoDatosActivity extends BaseFragmentActivity {

	/**
	 * Unit suffix per detail chart, indexed by grid position in the order temperature, wind, gust,
	 * pressure, precipitation, humidity; it must have at least DetalleChartAdapter.getCount()
	 * entries or getView indexes past its end.
	 */
	static final String[] unidades = { "°", "Km/H", "Km/H", "hPa", "mm", "%" };
	/**
	 * Summary counterpart, indexed by ResumenChartAdapter positions 0 to 2: temperature, wind,
	 * precipitation.
	 */
	static final String[] unidadesResumen = { "°", "Km/H", "mm" };

	/**
	 * Color resources in the same position order as unidades; DetalleChartAdapter resolves them to
	 * color ints once, in its constructor.
	 */
	static final int[] colores = { R.color.holo_naranja_oscuro,
			R.color.holo_verde_claro, R.color.holo_verde_oscuro,
			R.color.holo_morado_oscuro, R.color.holo_azul_oscuro,
			R.color.holo_azul_claro };
	static final int[] coloresResumen = { R.color.holo_naranja_oscuro,
			R.color.holo_verde_claro, R.color.holo_azul_oscuro };

	private AdBanner adsManager;
	GridView grid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Timestamps in epoch milliseconds, used as the shared x axis of every chart; without them
		// there is nothing to plot, so the activity closes.
		long[] fechas = getIntent().getLongArrayExtra("fechas");

		if (fechas == null) {
			finish();
		} else {
			setContentView(R.layout.activity_grafico);

			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			ViewGroup adsContainer = (ViewGroup) findViewById(R.id.ads);
			adsManager = new AdBanner(this, adsContainer);
			adsManager.load();

			grid = (GridView) findViewById(R.id.gridview);

			// Each long becomes a Date, and this one array is handed to every chart of the
			// adapter.
			Date[] fechasDate = new Date[fechas.length];
			for (int i = 0; i < fechas.length; i++) {
				fechasDate[i] = new Date(fechas[i]);
			}

			// A missing "tipo" extra defaults to 0 and selects the six-chart detail view; any
			// other value selects the three-chart summary.
			if (getIntent().getIntExtra("tipo", 0) == 0) {
				double[] temperaturas = getIntent().getDoubleArrayExtra(
						"array_temperaturas");

				int[] velocidadViento = getIntent().getIntArrayExtra(
						"array_velocidad_viento");
				int[] rachaViento = getIntent().getIntArrayExtra(
						"array_racha_viento");
				String[] direccionViento = getIntent().getStringArrayExtra(
						"array_direccion_viento");

				double[] presion = getIntent().getDoubleArrayExtra(
						"array_presion");
				double[] precipitacion = getIntent().getDoubleArrayExtra(
						"array_precipitacion");
				int[] humedad = getIntent().getIntArrayExtra("array_humedad");

				// Each setter returns the adapter itself so the calls chain; a series missing from
				// the intent stays null and is still passed to its chart.
				DetalleChartAdapter adapter = new DetalleChartAdapter(this,
						fechasDate).setTemperaturas(temperaturas)
						.setVelocidadViento(velocidadViento)
						.setRachaViento(rachaViento)
						.setDireccionViento(direccionViento).setPresion(presion)
						.setPrecipitacion(precipitacion).setHumedad(humedad);

				grid.setAdapter(adapter);
			} else {
				double[] tMin = getIntent().getDoubleArrayExtra(
						"array_temperaturas_min");
				double[] tMax = getIntent().getDoubleArrayExtra(
						"array_temperaturas_max");
				int[] velocidadViento = getIntent().getIntArrayExtra(
						"array_velocidad_viento");
				double[] precipitacion = getIntent().getDoubleArrayExtra(
						"array_precipitacion");

				ResumenChartAdapter adapter = new ResumenChartAdapter(this,
						fechasDate).setTemperaturasMin(tMin)
						.setTemperaturasMax(tMax)
						.setVelocidadViento(velocidadViento)
						.setPrecipitacion(precipitacion);

				grid.setAdapter(adapter);
			}

		}
	}

	@Override
	protected void onDestroy() {
		// The check covers the early finish in onCreate, where no banner was created; clearing the
		// field afterwards prevents a second destroy.
		if (adsManager != null) {
			ViewGroup adsContainer = (ViewGroup) findViewById(R.id.ads);
			adsManager.destroy(adsContainer);
			adsManager = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adsManager != null) {
			adsManager.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adsManager != null) {
			ViewGroup adsContainer = (ViewGroup) findViewById(R.id.ads);
			adsManager.resume(adsContainer);
		}
	}

	/**
	 * Caches the title and chart views of one grid cell, so recycled cells skip findViewById.
	 */
	static class ChartViewHolder {

		TextView titulo;
		GraficoLineasView grafico;

		ChartViewHolder(View view) {
			titulo = (TextView) view.findViewById(android.R.id.title);
			grafico = (GraficoLineasView) view.findViewById(R.id.grafico);
		}

	}

	/**
	 * Shared base of both chart adapters. It holds the inflater, the Date axis and the two
	 * formats, and marks every cell as disabled so the grid only displays charts.
	 */
	abstract static class BaseChartAdapter extends BaseAdapter {

		LayoutInflater inflater;
		DecimalFormat formatoNumero;
		SimpleDateFormat formatoFecha;
		Date[] fechas;

		BaseChartAdapter(Context context, Date[] fechas, String pattern) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.fechas = fechas;
			// Shows at most two decimals and drops trailing zeros: 3.14159 is shown as 3.14 and
			// 20.0 as 20.
			this.formatoNumero = new DecimalFormat("#.##");
			// The subclass supplies the pattern: "dd/MM" for the summary, and hour plus date on
			// two lines for the detail view.
			this.formatoFecha = LocaleDateFormats
					.createFormat(pattern);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Prevent selection of items
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Prevent selection of items
			return false;
		}

	}

	static class ResumenChartAdapter extends BaseChartAdapter {

		int[] velocidadViento;
		double[] temperaturasMin;

		double[] precipitacion;
		/**
		 * Sized from coloresResumen and filled with resolved color ints in the constructor,
		 * indexed by grid position.
		 */
		int[] colores = new int[GraficoDatosActivity.coloresResumen.length];

		protected ResumenChartAdapter(Context context, Date[] fechas) {
			super(context, fechas, "dd/MM");

			for (int i = 0; i < GraficoDatosActivity.coloresResumen.length; i++) {
				colores[i] = context.getResources().getColor(
						GraficoDatosActivity.coloresResumen[i]);
			}
		}

		ResumenChartAdapter setVelocidadViento(int[] velocidadViento) {
			this.velocidadViento = velocidadViento;
			return this;
		}

		ResumenChartAdapter setTemperaturasMin(double[] temperaturasMin) {
			this.temperaturasMin = temperaturasMin;
			return this;
		}

		ResumenChartAdapter setTemperaturasMax(double[] temperaturasMax) {
			// Las maximas no se dibujan
			return this;
		}

		ResumenChartAdapter setPrecipitacion(double[] precipitacion) {
			this.precipitacion = precipitacion;
			return this;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChartViewHolder holder;
			// A new cell is inflated and its holder stored as the view tag; a recycled cell
			// returns that holder, so the tag and the layout must stay paired.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.grafico_item, parent,
						false);

				holder = new ChartViewHolder(convertView);

				convertView.setTag(holder);
			} else {
				holder = (ChartViewHolder) convertView.getTag();
			}

			holder.titulo.setText((String) getItem(position));
			// A fresh style is built on every bind, so a recycled chart never keeps the unit or
			// color of the cell it showed before.
			GraficoLineasView.ChartStyle style = new GraficoLineasView.ChartStyle();
			style.valueFormat = this.formatoNumero;
			style.dateFormat = this.formatoFecha;
			style.suffix = GraficoDatosActivity.unidadesResumen[position];
			style.color = colores[position];
			holder.grafico.setEstilo(style);
			// Position 0 charts only the minimum temperatures; every position from 2 up falls
			// through to precipitation, which with a count of 3 means position 2 alone.
			if (position == 0) {
				holder.grafico.setDato(fechas, temperaturasMin);
			} else if (position == 1) {
				holder.grafico.setDato(fechas, velocidadViento);
			} else {
				holder.grafico.setDato(fechas, precipitacion);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			// Fixed at three to match unidadesResumen, coloresResumen and the branches in getView.
			return 3;
		}

		@Override
		public Object getItem(int position) {
			switch (position) {
			case 0:
				return "Temperaturas";
			case 1:
				return "Viento";
			default:
				return "Precipitacion";
			}
		}

	}

	static class DetalleChartAdapter extends BaseChartAdapter {

		double[] temperaturas;
		int[] velocidadViento;
		int[] rachaViento;
		double[] presion;
		double[] precipitacion;
		int[] humedad;

		/**
		 * Resolved color ints, one for each position of GraficoDatosActivity.colores.
		 */
		int[] colores = new int[GraficoDatosActivity.colores.length];

		protected DetalleChartAdapter(Context context, Date[] fechas) {
			super(context, fechas, "HH:mm\ndd/MM");

			for (int i = 0; i < GraficoDatosActivity.colores.length; i++) {
				colores[i] = context.getResources().getColor(
						GraficoDatosActivity.colores[i]);
			}
		}

		DetalleChartAdapter setDireccionViento(String[] direccionViento) {
			// La direccion del viento no se dibuja
			return this;
		}

		DetalleChartAdapter setRachaViento(int[] rachaViento) {
			this.rachaViento = rachaViento;
			return this;
		}

		DetalleChartAdapter setVelocidadViento(int[] velocidadViento) {
			this.velocidadViento = velocidadViento;
			return this;
		}

		DetalleChartAdapter setTemperaturas(double[] temperaturas) {
			this.temperaturas = temperaturas;
			return this;
		}

		DetalleChartAdapter setPresion(double[] presion) {
			this.presion = presion;
			return this;
		}

		DetalleChartAdapter setPrecipitacion(double[] precipitacion) {
			this.precipitacion = precipitacion;
			return this;
		}

		DetalleChartAdapter setHumedad(int[] humedad) {
			this.humedad = humedad;
			return this;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChartViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.grafico_item, parent,
						false);

				holder = new ChartViewHolder(convertView);

				convertView.setTag(holder);
			} else {
				holder = (ChartViewHolder) convertView.getTag();
			}

			holder.titulo.setText((String) getItem(position));
			GraficoLineasView.ChartStyle style = new GraficoLineasView.ChartStyle();
			style.valueFormat = this.formatoNumero;
			style.dateFormat = this.formatoFecha;
			style.suffix = GraficoDatosActivity.unidades[position];
			style.color = colores[position];
			holder.grafico.setEstilo(style);
			// Positions map one to one onto the six series in getItem's order; the final else
			// covers position 5, humidity.
			if (position == 0) {
				holder.grafico.setDato(fechas, temperaturas);
			} else if (position == 1) {
				holder.grafico.setDato(fechas, velocidadViento);
			} else if (position == 2) {
				holder.grafico.setDato(fechas, rachaViento);
			} else if (position == 3) {
				holder.grafico.setDato(fechas, presion);
			} else if (position == 4) {
				holder.grafico.setDato(fechas, precipitacion);
			} else {
				holder.grafico.setDato(fechas, humedad);
			}

			return convertView;
		}

		@Override
		public int getCount() {
			// Six charts. unidades and colores have six entries each, so raising this count
			// without extending them would index past their end.
			return 6;
		}

		@Override
		public Object getItem(int position) {
			switch (position) {
			case 0:
				return "Temperaturas";
			case 1:
				return "Viento";
			case 2:
				return "Racha de viento";
			case 3:
				return "Presion";
			case 4:
				return "Precipitacion";
			default:
				return "Humedad";
			}
		}

	}

}
