/*
 * Draws a value string, the maximum UV index, centred in white on a filled circle whose colour
 * marks the index band. setValor stores the text, also uses it as the accessibility description,
 * and asks for a redraw. onDraw parses the same text to pick the colour through colorNivel. Until
 * a value is set, nothing is drawn.
 */
package com.pelsafen.weather.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.pelsafen.weather.helper.TextNormalizer;

/**
 * Muestra el índice de radiación ultravioleta máximo sobre un círculo del color de su nivel.
 */
public class RadiacionView extends View {

	private String valor;

	private Paint fondoPaint;
	private Paint textoPaint;

	public RadiacionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		fondoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textoPaint.setColor(Color.WHITE);
		textoPaint.setTextAlign(Paint.Align.CENTER);
		textoPaint.setFakeBoldText(true);
		textoPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics()));
	}

	public void setValor(String valor) {
		this.valor = valor;
		setContentDescription(valor);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (valor == null) {
			return;
		}
		// Taking the smaller side keeps the circle inside a non-square view.
		float radio = Math.min(getWidth(), getHeight()) / 2f;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		fondoPaint.setColor(colorNivel(TextNormalizer.parseIntOrZero(valor)));
		canvas.drawCircle(cx, cy, radio, fondoPaint);
		// ascent is negative and descent positive, so this lowers the baseline to centre the
		// glyphs: with ascent -14 and descent 4 the baseline is cy + 5.
		canvas.drawText(valor, cx, cy - (textoPaint.descent() + textoPaint.ascent()) / 2, textoPaint);
	}

	/**
	 * Colores de la escala del índice UV: bajo, moderado, alto, muy alto y extremo.
	 */
	private static int colorNivel(int indice) {
		// Bands with inclusive upper bounds: up to 2, 3–5, 6–7, 8–10, and 11 or more. Negative
		// values fall in the first band.
		if (indice <= 2) {
			return Color.rgb(0x28, 0x9E, 0x00);
		} else if (indice <= 5) {
			return Color.rgb(0xF7, 0xB0, 0x00);
		} else if (indice <= 7) {
			return Color.rgb(0xF8, 0x59, 0x00);
		} else if (indice <= 10) {
			return Color.rgb(0xD8, 0x00, 0x1D);
		}
		return Color.rgb(0x6B, 0x49, 0xC8);
	}
}
