/*
 * Draws a line chart of integer values given as strings, with optional labels along the bottom. A
 * horizontal line marks the highest value, which is written to the right of the plot. onMeasure
 * must run before drawing, because it sets the plot size, label padding and text size that onDraw
 * uses. The vertical scale comes from the maxValue passed to the constructor, and calcularPuntos
 * turns each parsed value into a y pixel position.
 */
package com.pelsafen.weather.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

import com.pelsafen.weather.helper.TextNormalizer;

public class GraficoRadiacionView extends View {

  // Datos
  private String[] values;
  private String[] labels;

  /**
   * Upper bound of the vertical scale. The parsed data maximum only positions the reference line.
   */
  private int maxValue;

  // Tamaño de la vista y gráfico
  private int plotHeight;
  private int plotWidth;
  private int padding;
  private int viewHeight;

  // Paints
  private Paint linePaint;
  private Paint textPaint;
  private Paint axisPaint;

  public GraficoRadiacionView(Context context, String[] labels, String[] values, final int maxValue) {
    super(context);
    initPaints();
    this.labels = labels;
    this.values = values;
    this.maxValue = maxValue;
  }

  private void initPaints() {
    axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    axisPaint.setColor(Color.parseColor("#d7d7d7")); //$NON-NLS-1$
    axisPaint.setStrokeWidth(1);

    linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    linePaint.setColor(Color.parseColor("#CC0000")); //$NON-NLS-1$
    linePaint.setStrokeWidth(2);

    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setAntiAlias(true);
    textPaint.setSubpixelText(true);
    textPaint.setColor(Color.BLACK);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    if (values == null || values.length <= 0) {
      // With no values, only a message is drawn at the centre of the plot.
      canvas.drawText("Sin datos", plotWidth / 2, plotHeight / 2, textPaint); //$NON-NLS-1$
      return;
    }

    float x = 0, y = 0, previousX = 0, previousY = 0;

    // Encontrar valor máximo
    int max = 0, value;
    for (String s : values) {
      value = TextNormalizer.parseIntOrZero(s);
      if (value > max) {
        max = value;
      }
    }

    // Integer division sizes one unit. Example: plotHeight 200 and maxValue 11 give 16 pixels per
    // unit, and a data maximum of 7 then puts y0 at 200 - 112 = 88.
    final int pixelsPerUnit = plotHeight / (maxValue + 1);
    final int y0 = (plotHeight - (pixelsPerUnit * max));


    // Dibujo de los ejes
    canvas.drawLine(0, y0, plotWidth, y0, axisPaint);

    int[] plotValues = calcularPuntos(pixelsPerUnit);

    // With no labels, 16 slots are assumed; otherwise there is one slot more than there are
    // labels.
    int length = (labels == null || labels.length == 0 ? 16 : labels.length + 1);
    int increment = plotWidth / length;

    // The line starts on the baseline half a slot in, and each value moves one slot right, so the
    // first value sits at one and a half slots.
    previousX = increment / 2f;
    previousY = plotHeight;

    for (int plotY : plotValues) {
      // Dibujo del radio
      x = previousX + increment;
      y = plotY;
      canvas.drawLine(previousX, previousY, x, y, linePaint);
      previousX = x;
      previousY = y;
    }

    // Etiqueta del valor máximo
    x = plotWidth + padding;
    y = y0 + 4;
    // The maximum is written in the margin right of the plot, 4 pixels below the reference line.
    canvas.drawText(Integer.toString(max), x, y, textPaint);

    x = 0;
    // Labels start at x 0 and step one slot at a time. Slots past the given labels read "hrs.",
    // and a null label array leaves every slot empty.
    for (int i = 0; i < length; i++) {
      String label = ""; //$NON-NLS-1$
      if (labels == null) {
        label = ""; //$NON-NLS-1$
      } else if (i < labels.length) {
        label = labels[i];
      } else {
        label = "hrs."; //$NON-NLS-1$
      }
      canvas.drawText(label, x, viewHeight - padding, textPaint);
      x = increment * (i + 1);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // 30dp are kept right of the plot for the maximum label and 30dp below it for the bottom
    // labels. The local padding shadows the field, which is set to 4dp further down.
    int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
    final int fontSize =
      (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
    textPaint.setTextSize(fontSize);
    this.plotWidth = MeasureSpec.getSize(widthMeasureSpec) - margin;
    this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    this.plotHeight = viewHeight - padding;
    this.padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
  }

  private int[] calcularPuntos(final int base) {
    int[] plotValues = new int[values.length];
    // Mientras haya valores
    for (int i = 0; i < plotValues.length; i++) {
      // Each value is drawn base pixels per unit above the bottom of the plot area.
      plotValues[i] = plotHeight - base * TextNormalizer.parseIntOrZero(values[i]);
    }
    return plotValues;
  }
}
