/*
 * Maps wind, wave and sky data from forecasts to Android drawables. A wind direction code becomes
 * a rotated arrow bitmap set directly on an ImageView. A sky code or a Spanish sky description
 * becomes one to three resource ids, which combineDrawables stacks into a LayerDrawable. Wind and
 * wave strength names, in Spanish or Catalan, each map to a single icon id, with 0 when nothing
 * matches. All methods are static and keep no state, and the enums serve as lookup tables.
 */
package com.pelsafen.weather.icon;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.pelsafen.weather.R;

public class WeatherIcons {

	/**
	 * code is the exact, case-sensitive string that setWindArrow compares with its direction
	 * argument; CALMA has no angle branch, so its code clears the arrow.
	 */
	public static enum WindDirection {

		CALMA(R.string.viento_en_calma, "C"),
		SO(R.string.viento_de_suroeste, "SO"),
		O(R.string.viento_de_oeste, "O"),
		NO(R.string.viento_de_noroeste, "NO"),
		N(R.string.viento_de_norte, "N"),
		NE(R.string.viento_de_noreste, "NE"),
		E(R.string.viento_de_este, "E"),
		SE(R.string.viento_de_sureste, "SE"),
		S(R.string.viento_de_sur, "S");
		
		public int labelResId;
		public String code;
		
		WindDirection(int labelResId, String code) {
			this.labelResId = labelResId;
			this.code = code;
		}
	};
	
	/**
	 * getWindResId matches spanishName for language 0 and catalanName for language 1, ignoring
	 * case.
	 */
	public static enum WindStrength {
		
		FLOJO(R.drawable.viento_flojo, "flojo", "fluix"),
		MODERADO(R.drawable.viento_moderado, "moderado", "moderat"),
		FUERTE(R.drawable.viento_fuerte, "fuerte", "forta");
		
		public int iconResId;
		public String spanishName;
		public String catalanName;
		
		WindStrength(int dirResId, String name, String catalanName) {
			this.iconResId = dirResId;
			this.spanishName = name;
			this.catalanName = catalanName;
		}
	};
	
	/**
	 * getWaveResId matches spanishName for language 0 and catalanName for language 1, ignoring
	 * case.
	 */
	public static enum WaveStrength {
		
		DEBIL(R.drawable.ola_debil, "débil", "feble"),
		MODERADO(R.drawable.ola_moderado, "moderado", "moderat"),
		FUERTE(R.drawable.ola_fuerte, "fuerte", "forta");
		
		public int iconResId;
		public String spanishName;
		public String catalanName;
		
		WaveStrength(int waveResId, String spanishName, String catalanName) {
			this.iconResId = waveResId;
			this.spanishName = spanishName;
			this.catalanName = catalanName;
		}
	};
	
	public static final String[] defaultLabels = new String[] { 
		"No determinado", "No determinado" }; 

	/**
	 * UV index values as the beach page gives them; the first one means no index.
	 */
	public static final String[] UV_CODES = new String[] { "-1" };
		
	public WeatherIcons() {
	}

	public static void setWindArrow(Resources resources, String direction, int visibility, ImageView windIcon) {

		// -1 remains for an unmatched direction, including CALMA's code and null, because equals
		// is called on the constant and a null argument simply fails to match.
		int degrees = -1;
		if (WindDirection.SO.code.equals(direction)) {
			degrees = 45;
		} else if (WindDirection.O.code.equals(direction)) {
			degrees = 90;
		} else if (WindDirection.NO.code.equals(direction)) {
			degrees = 135;
		} else if (WindDirection.N.code.equals(direction)) {
			degrees = 180;
		} else if (WindDirection.NE.code.equals(direction)) {
			degrees = 225;
		} else if (WindDirection.E.code.equals(direction)) {
			degrees = 270;
		} else if (WindDirection.SE.code.equals(direction)) {
			degrees = 315;
		} else if (WindDirection.S.code.equals(direction)) {
			degrees = 0;
		}
		// A negative angle or a visibility argument of 0 clears the icon instead of drawing an
		// arrow.
		if (degrees < 0 || visibility == 0) {
			windIcon.setImageDrawable(null);
		} else {
			// Multiples of 10 (0, 90, 180, 270) use the straight arrow, while the diagonal angles
			// all end in 5 and use the second arrow, rotated 45 degrees less: NE gives 225, which
			// becomes 180 with brujula_viento_flecha_2.
			int drawableResId = degrees % 10 == 0 ? R.drawable.brujula_viento_flecha : R.drawable.brujula_viento_flecha_2;
			// si es diagonal empieza 45º más desplazado
			degrees = degrees % 10 == 0 ? degrees : degrees - 45;
			// S and SO both reach 0 here, so the resource is shown unrotated and no bitmap is
			// decoded.
			if (degrees == 0) {
				windIcon.setImageResource(drawableResId);
			} else {
				// Other angles decode the resource and create a new rotated, filtered bitmap on
				// every call.
				Bitmap src = BitmapFactory.decodeResource(resources, drawableResId);
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
				windIcon.setImageBitmap(dst);
			}
		}
	}
	
	public static Drawable getSkyDrawable(Resources resources, String skyCode) {
		return getSkyDrawableForCode(resources, skyCode, false);
	}

	public static Drawable getSkyDrawableFromDescription(Resources resources, String description) {
		
		// Index 1 stays 0 unless the description needs a rain layer; matching ignores case, and
		// unknown or null text gives the not-available icon.
		int[] resIds = new int[2];
		if ("cielo despejado".equalsIgnoreCase(description)) {
			resIds[0] = R.drawable.pred_despejado;
		} else if ("nuboso".equalsIgnoreCase(description)) {
			resIds[0] = R.drawable.pred_nuboso;
		} else if ("muy nuboso".equalsIgnoreCase(description)) {
			resIds[0] = R.drawable.pred_muy_nuboso;
		} else if ("chubascos".equalsIgnoreCase(description)) {
			resIds[0] = R.drawable.pred_muy_nuboso;
			resIds[1] = R.drawable.pred_lluvia_escasa;
		} else if ("muy nuboso con lluvia".equalsIgnoreCase(description)) {
			resIds[0] = R.drawable.pred_cubierto;
			resIds[1] = R.drawable.pred_lluvia;
		} else {
			resIds[0] = R.drawable.pred_no_disp;
		}
		Drawable skyDrawable = combineDrawables(resources, resIds);
		return skyDrawable;
	}
	
	// a trailing "n" marks a night code
	public static Drawable getSkyDrawableForCode(Resources resources, String skyCodeAemet, boolean smallIcon) {
		
		// A null code is not treated as night and falls through to the not-available icon with no
		// precipitation layer.
		boolean isNight = skyCodeAemet != null && skyCodeAemet.endsWith("n");
		if (isNight) {
			// replaceAll removes every n, not only the last one, so "11n" becomes "11" and then
			// selects the night version of the clear icon.
			skyCodeAemet = skyCodeAemet.replaceAll("n", "");
		}
		// Slot 0 holds the base sky icon, slot 1 a precipitation layer and slot 2 a storm layer;
		// unused slots stay 0 and combineDrawables skips them.
		int[] resIds = new int[3];
		if ("11".equals(skyCodeAemet)) {
			resIds[0] = isNight
				? smallIcon ? R.drawable.pred_despejado_noche_peq : R.drawable.pred_despejado_noche
				: smallIcon ? R.drawable.pred_despejado_peq : R.drawable.pred_despejado;
		} else if ( "12".equals(skyCodeAemet) || "17".equals(skyCodeAemet)
				|| "13".equals(skyCodeAemet) || "23".equals(skyCodeAemet) || "33".equals(skyCodeAemet) || "43".equals(skyCodeAemet)
				|| "51".equals(skyCodeAemet) || "61".equals(skyCodeAemet) || "71".equals(skyCodeAemet) ) {
			resIds[0] = isNight
				? smallIcon ? R.drawable.pred_intervalos_nubosos_noche_peq : R.drawable.pred_intervalos_nubosos_noche
				: smallIcon ? R.drawable.pred_intervalos_nubosos_peq : R.drawable.pred_intervalos_nubosos;
		} else if ("14".equals(skyCodeAemet) || "24".equals(skyCodeAemet) || "34".equals(skyCodeAemet) || "44".equals(skyCodeAemet)
				|| "52".equals(skyCodeAemet) || "62".equals(skyCodeAemet) || "72".equals(skyCodeAemet) ) {
			resIds[0] = isNight
				? smallIcon ? R.drawable.pred_nuboso_noche_peq : R.drawable.pred_nuboso_noche
				: smallIcon ? R.drawable.pred_nuboso_peq : R.drawable.pred_nuboso;
		} else if ("15".equals(skyCodeAemet) || "25".equals(skyCodeAemet) || "35".equals(skyCodeAemet)
				|| "45".equals(skyCodeAemet) || "53".equals(skyCodeAemet) || "63".equals(skyCodeAemet) || "73".equals(skyCodeAemet) ) {
			resIds[0] = isNight
				? smallIcon ? R.drawable.pred_muy_nuboso_noche_peq : R.drawable.pred_muy_nuboso_noche
				: smallIcon ? R.drawable.pred_muy_nuboso_peq : R.drawable.pred_muy_nuboso;
		} else if ("16".equals(skyCodeAemet) || "26".equals(skyCodeAemet) || "36".equals(skyCodeAemet)
				|| "46".equals(skyCodeAemet) || "54".equals(skyCodeAemet) || "64".equals(skyCodeAemet) || "74".equals(skyCodeAemet) ) {
			// This branch uses the same drawable by day and by night.
			resIds[0] = isNight
				? smallIcon ? R.drawable.pred_cubierto_peq : R.drawable.pred_cubierto
				: smallIcon ? R.drawable.pred_cubierto_peq : R.drawable.pred_cubierto;
		} else {
			resIds[0] = smallIcon ? R.drawable.pred_no_disp_peq : R.drawable.pred_no_disp;
		}
		// the first digit selects the precipitation layers
		if (skyCodeAemet != null && skyCodeAemet.length() == 2) {
			char rainCode1 = skyCodeAemet.charAt(0);
			if (rainCode1 == '2') {
				resIds[1] = smallIcon ? R.drawable.pred_lluvia_peq : R.drawable.pred_lluvia;				
			} else if (rainCode1 == '3') {
				resIds[1] = smallIcon ? R.drawable.pred_nieve_peq : R.drawable.pred_nieve;								
			} else if (rainCode1 == '4') {
				resIds[1] = smallIcon ? R.drawable.pred_lluvia_escasa_peq : R.drawable.pred_lluvia_escasa;
			} else if (rainCode1 == '5') {
				resIds[1] = smallIcon ? R.drawable.pred_lluvia_peq : R.drawable.pred_lluvia;
				resIds[2] = smallIcon ? R.drawable.pred_tormenta_peq : R.drawable.pred_tormenta;
			} else if (rainCode1 == '6') {
				resIds[1] = smallIcon ? R.drawable.pred_lluvia_escasa_peq : R.drawable.pred_lluvia_escasa;
				resIds[2] = smallIcon ? R.drawable.pred_tormenta_peq : R.drawable.pred_tormenta;
			} else if (rainCode1 == '7') {
				resIds[1] = smallIcon ? R.drawable.pred_nieve_escasa_peq : R.drawable.pred_nieve_escasa;															
			}
		}						
		Drawable skyDrawable = combineDrawables(resources, resIds);
		return skyDrawable;
	}

	/**
	 * Counts the nonzero ids. With exactly one, it loads index 0 directly, which works because
	 * every caller fills index 0. Two or more nonzero ids are loaded in array order into a
	 * LayerDrawable, so later ids are drawn on top.
	 */
	private static Drawable combineDrawables(Resources resources, int[] resIds) {
		
		int iconsCount = 0;
		for (int resId : resIds) {
			if (resId != 0) {
				iconsCount++;				
			}
		}
		Drawable drawable;
		if (iconsCount == 1) {
			drawable = ResourcesCompat.getDrawable(resources, resIds[0], null);
		} else {
			Drawable[] drawables = new Drawable[iconsCount];							
			int index = 0;
			for (int resId : resIds) {
				if (resId != 0) {
					drawables[index] = ResourcesCompat.getDrawable(resources, resId, null);
					index++;
				}
			}
			drawable = new LayerDrawable(drawables);
		}
		return drawable;
	}
	
	public static int getWaveResId(String waterDescription) {
		// The single-argument form matches Spanish names.
		return getWaveResId(0, waterDescription);
	}

	// language 0 matches Spanish names, 1 matches Catalan names
	public static int getWaveResId(int language, String waterDescription) {
		
		// A null description, a language other than 0 or 1, or no matching name all return 0,
		// meaning no icon.
		if (waterDescription != null) {
			for (WaveStrength strength : WaveStrength.values()) {
				if (language == 0) {
					if (strength.spanishName.equalsIgnoreCase(waterDescription)) {
						return strength.iconResId;
					}
				} else if (language == 1 && strength.catalanName.equalsIgnoreCase(waterDescription)) {
					return strength.iconResId;
				}
			}
		}
		return 0;
	}
	
	public static int getWindResId(String windDescription) {
		// The single-argument form matches Spanish names.
		return getWindResId(0, windDescription);
	}
	
	// language 0 matches Spanish names, 1 matches Catalan names
	public static int getWindResId(int language, String windDescription) {
		
		// A null description, a language other than 0 or 1, or no match returns 0; names are
		// compared ignoring case, in enum order.
		if (windDescription != null) {
			for (WindStrength strength : WindStrength.values()) {
				if (language == 0) {
					if (strength.spanishName.equalsIgnoreCase(windDescription)) {
						return strength.iconResId;
					}
				} else if (language == 1 && strength.catalanName.equalsIgnoreCase(windDescription)) {
					return strength.iconResId;
				}
			}
		}
		return 0;
	}
}
