/*
 * Draws a line chart of numeric values over time, where the value -10000 marks a missing point.
 * setDato stores the dates and converts the values to floats. Both setDato and onSizeChanged
 * recompute the value range that scales the y axis, and onSizeChanged also records the drawable
 * bounds inside the padding. onDraw then lays out the value labels and ticks, the axes, the date
 * labels along the bottom, and the points joined by lines. An optional ChartStyle supplies the
 * line color and the value, date and suffix formats, with defaults when it is absent.
 */
package com.pelsafen.weather.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import app.core.format.DeviceInfo;
import app.core.format.LocaleDateFormats;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Un gráfico de líneas de los valores a lo largo del periodo de los datos obtenidos.
 */
public class GraficoLineasView extends View {

  /**
   * Un objeto ChartStyle que indica específicamente cómo dibujar los datos.
   */
  private ChartStyle style;
  /**
   * Los pinceles utilizados para dibujar el gráfico.
   */
  private Paint linePaint,
          gridPaint, textPaint;
  /**
   * Un objeto Rect para extraer la altura del texto, para dibujar los valores y las fechas.
   */
  private Rect textBounds;
  /**
   * Las fechas correspondientes a los valores seleccionados.
   */
  private Date[] dates;
  /**
   * Los valores seleccionados.
   */
  private float[] values;
  /**
   * Los valores mínimo y máximo para normalizar los puntos del gráfico.
   */
  private float minValue, maxValue;
  /**
   * Un padding en píxeles, usado alrededor de las etiquetas.
   */
  private int labelPadding;
  /**
   * Length in pixels of the tick marks on both axes, derived from 3dp.
   */
  private float tickWidth;

  /**
   * Drawing bounds inside the view padding, set by onSizeChanged. They stay 0 until the first
   * layout.
   */
  private float paddingLeft, paddingTop, right, bottom;


  /**
   * Construir y configurar el gráfico.
   *
   * @param context  El contexto del activity padre.
   * @param attrs    Los atributos XML.
   */
  public GraficoLineasView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  /**
   * Computes the min and max values for the graph. A value of -10000 marks an invalid data point.
   */
  private void computeRange() {
    float[] v = this.values != null ? this.values : new float[0];
    // The range starts at the widest possible values, so the first valid value sets both min and
    // max.
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    boolean has = false;
    for (float value : v) {
      if (value == -10000f) {
        // invalid value, ignore
      } else {
        if (min > value) {
          min = value;
        }
        if (max < value) {
          max = value;
        }
        has = true;
      }
    }
    if (has) {
      this.minValue = (float) Math.floor(min);
      // Example: values 2.3 and 7.6 give a range of 2 to 8. Equal values 4 and 4 give 4 to 5, so
      // the range is never zero and the y ratio in onDraw never divides by zero.
      this.maxValue = (float) Math.max(Math.ceil(max), Math.floor(min) + 1);
    } else {
      // With no valid values a unit range of 0 to 1 is used.
      this.minValue = 0f;
      this.maxValue = 1f;
    }
  }

  private void initPaints() {
    setLayerToSW(this);
    textBounds = new Rect();
    final float density = getResources().getDisplayMetrics().density;
    // Adding .5 before the int cast rounds the dp size to the nearest pixel.
    labelPadding = (int) (5f * density + .5f);
    tickWidth = 3f * density + .5f;
    linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    linePaint.setStrokeWidth(2f);
    gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    gridPaint.setColor(0xFF101010);
    textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(0xFF101010);
    textPaint.setTextSize(12f * density + .5f);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void setLayerToSW(View v) {
    // setLayerType exists only from Honeycomb on, so older devices skip the call, and the layout
    // editor preview skips it as well.
    if (!v.isInEditMode() && DeviceInfo.isHoneycombOrLater()) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
  }

  public SimpleDateFormat getFormatoFecha() {
    if (style != null && style.dateFormat != null) {
      return style.dateFormat;
    }
    // Default date format
    return LocaleDateFormats.createFormat("dd/MM"); //$NON-NLS-1$
  }

  public DecimalFormat getFormatoValor() {
    if (style != null && style.valueFormat != null) {
      return style.valueFormat;
    }
    // Default decimal format
    return new DecimalFormat("#.##"); //$NON-NLS-1$
  }

  public String getSufijo() {
    if (style != null && style.suffix != null) {
      return style.suffix;
    }
    // Default suffix
    return ""; //$NON-NLS-1$
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // At least two values are needed; a single value or none draws nothing.
    if (values == null || values.length <= 1) {
      return;
    }
    textPaint.getTextBounds("A", 0, 1, textBounds); //$NON-NLS-1$
    // Height of one text row including padding. Two of these rows are reserved under the x axis
    // for two-line date labels.
    final float valueSample = textBounds.height() + labelPadding;

    final float xAxisPos = bottom - 2 * valueSample;

    final String etiquetaMin = getFormatoValor().format(minValue) + " " + getSufijo(); //$NON-NLS-1$
    final float tamTexto = textPaint.measureText(etiquetaMin);
    float textWidth = 0;
    if (tamTexto > 0) {
      textWidth = tamTexto;
    }
    canvas.drawText(etiquetaMin, paddingLeft, xAxisPos, textPaint);
    final float[] ejeY = new float[5];
    final String etiquetaMax = getFormatoValor().format(maxValue) + " " + getSufijo(); //$NON-NLS-1$
    final float tamTextoMax = textPaint.measureText(etiquetaMax);
    if (tamTextoMax > textWidth) {
      textWidth = tamTextoMax;
    }
    // The maximum label sits at the top, while the minimum label was drawn on the x axis line.
    canvas.drawText(etiquetaMax, paddingLeft, paddingTop + valueSample / 2f, textPaint);
    float ypos = paddingTop;
    ejeY[0] = ypos;
    final float deltaVal = maxValue - minValue;
    final float yRatio = (xAxisPos - paddingTop) / deltaVal;
    final int n = 5;
    final float stepVal = deltaVal / n;
    float val = 0;
    // Draws four intermediate levels at fifths of the range. Example: a range of 0 to 10 gives
    // stepVal 2 and labels 2, 4, 6 and 8, each placed val * yRatio above the x axis.
    for (int i = 1; i < n; i++) {
      val += stepVal;
      ypos = val * yRatio;
      final String linea = getFormatoValor().format(val + minValue) + " " + getSufijo(); //$NON-NLS-1$
      final float textLength = textPaint.measureText(linea);
      if (textLength > textWidth) {
        textWidth = textLength;
      }
      canvas.drawText(linea, paddingLeft, xAxisPos - ypos + valueSample / 2f, textPaint);
      // ejeY collects tick heights: index 0 is the top, and indexes 1 to 4 are the intermediate
      // levels. The x axis level itself gets no tick.
      ejeY[i] = xAxisPos - ypos;
    }
    // The y axis sits right of the widest value label, so every label must be measured before any
    // axis is drawn.
    final float yAxisPos = paddingLeft + textWidth + labelPadding;
    canvas.drawLine(yAxisPos, bottom - 2 * valueSample, right, bottom - 2 * valueSample, gridPaint);
    canvas.drawLine(yAxisPos, bottom - 2 * valueSample, yAxisPos, paddingTop, gridPaint);
    for (float tickPos : ejeY) {
      canvas.drawLine(yAxisPos - tickWidth / 2f, tickPos, yAxisPos + tickWidth / 2f, tickPos, gridPaint);
    }
    // Date labels are drawn only when there is exactly one date per value.
    if (dates != null && dates.length == this.values.length) {
      final SimpleDateFormat df = getFormatoFecha();
      final String etiquetaFecha = df.format(dates[0]);
      // A date format containing a newline yields two label lines, and only the first two parts
      // are drawn.
      final String[] parts = etiquetaFecha.split("\n"); //$NON-NLS-1$
      float ancho = 0;
      for (String part : parts) {
        final float tamPart = textPaint.measureText(part);
        if (tamPart > ancho) {
          ancho = tamPart;
        }
      }
      ancho += labelPadding;
      // Counts how many labels of the first label's width fit between the y axis and the right
      // edge, with a minimum of one. If more fit than there are dates, the spacing is widened so
      // that there is one label per date.
      int nlabels = Math.max(1, (int) ((right - yAxisPos) / ancho));
      if (nlabels > dates.length) {
        nlabels = dates.length;
        ancho = (right - yAxisPos) / nlabels;
      }
      // Example: 10 dates with room for 4 labels give interval 2. Date 0 is labelled at the axis,
      // and dates 2, 4 and 6 take the remaining three slots.
      int interval = dates.length / nlabels;
      canvas.drawText(parts[0], yAxisPos, bottom - valueSample, textPaint);
      if (parts.length == 2) {
        canvas.drawText(parts[1], yAxisPos, bottom, textPaint);
      }
      // Labels are spaced by ancho, not placed at the x positions of their data points.
      float lastTick = yAxisPos + ancho;
      --nlabels;
      for (int i = 1; i < dates.length; i++) {
        if (i % interval == 0 && nlabels > 0) {
          final String newLabel = getFormatoFecha().format(dates[i]);
          final String[] partes = newLabel.split("\n"); //$NON-NLS-1$
          canvas.drawText(partes[0], lastTick, bottom - valueSample, textPaint);
          if (partes.length == 2) {
            canvas.drawText(partes[1], lastTick, bottom, textPaint);
          }
          canvas.drawLine(lastTick, xAxisPos - tickWidth / 2f, lastTick, xAxisPos + tickWidth / 2f, gridPaint);
          lastTick += ancho;
          --nlabels;
        }
      }
    }
    // Each value gets an equal share of the plot width, and point i is drawn i steps right of the
    // y axis.
    final float valueStep = (right - yAxisPos) / values.length;
    float max = xAxisPos;
    float lastY = -10000f, lastX = 0;
    float x = 0f, y;
    for (int i = 0; i < values.length; i++) {
      // A missing value draws nothing and does not reset lastY, so the next valid point is joined
      // to the previous valid one across the gap.
      if (values[i] == -10000f) {
        ;
      } else {
        val = values[i];
        ypos = xAxisPos - (val - minValue) * yRatio;
        x = yAxisPos + i * valueStep;
        y = ypos;
        canvas.drawCircle(x, y, 5f, linePaint);
        if (lastY != -10000f) {
          canvas.drawLine(lastX, lastY, x, y, linePaint);
        }
        lastX = x;
        lastY = y;
        // A smaller y is higher on screen, so max tracks the highest drawn point.
        if (max > y) {
          max = lastY;
        }
      }
    }
    // A guide line marks the highest point, unless no point lies above the x axis.
    if (max != xAxisPos) {
      canvas.drawLine(yAxisPos, max, right, max, gridPaint);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Width is the larger of the suggested minimum plus padding and the width the parent offers.
    int w = Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(),
            View.MeasureSpec.getSize(widthMeasureSpec));
    // Height equals the width plus vertical padding, giving a square plot, but it is capped at the
    // height the parent offers.
    int h = w + getPaddingBottom() + getPaddingTop();
    h = Math.min(View.MeasureSpec.getSize(heightMeasureSpec), h);
    setMeasuredDimension(w, h);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    this.paddingLeft = getPaddingLeft();
    this.paddingTop = getPaddingTop();
    this.right = w - getPaddingRight();
    this.bottom = h - getPaddingBottom();
    computeRange();
  }

  /**
   * Array lengths are not compared here; onDraw only skips the date labels when the lengths
   * differ.
   */
  public void setDato(Date[] dates, double[] values) {
    this.dates = dates;
    if (values != null) {
      this.values = new float[values.length];
      for (int i = 0; i < values.length; i++) {
        this.values[i] = (float) values[i];
      }
    } else {
      this.values = null;
    }
    computeRange();
    invalidate();
  }

  public void setEstilo(final ChartStyle style) {
    this.style = style;
    // style must be non-null, since its color is read immediately.
    linePaint.setColor(this.style.color);
  }

  public void setDato(Date[] dates, int[] values) {
    this.dates = dates;
    if (values != null) {
      this.values = new float[values.length];
      for (int i = 0; i < values.length; i++) {
        this.values[i] = values[i];
      }
    } else {
      this.values = null;
    }
    computeRange();
    invalidate();
  }

  /**
   * A field left null falls back to the defaults in the getters, and color takes effect only
   * through setEstilo.
   */
  public static class ChartStyle {
    public DecimalFormat valueFormat;
    public SimpleDateFormat dateFormat;
    public String suffix;
    public int color;
  }
}
