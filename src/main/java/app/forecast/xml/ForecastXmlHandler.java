/*
 * Turns a forecast XML document into one StringTable per dia element, with each row holding one
 * hour of that day. SAX callbacks drive a three-level state machine: startDocument resets it, a
 * prediccion element enters the forecast, a dia element opens a new day and its hourly map, and
 * the closing dia turns that map into sorted rows. Inside a day, each value element records its
 * periodo attribute and buffers its text. When the element closes, the trimmed text is written
 * into a fixed column of every hour the period covers. getDays has content only after a parse has
 * run startDocument.
 */
package app.forecast.xml;

import app.forecast.bulletin.StringTable;
import app.weather2.HtmlText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ForecastXmlHandler extends DefaultHandler {

    /**
     * One table per closed dia, in document order; it is null until startDocument runs.
     */
    private List<StringTable> days;

    /**
     * True only between the start and end of an element whose text is wanted; characters drops
     * text at all other times.
     */
    private transient boolean capturing;
    /**
     * 0 before prediccion, 1 inside it between days, 2 inside a dia; nothing moves it back to 0.
     */
    private transient int state;
    private transient StringBuilder textBuffer;
    private transient StringTable currentDay;
    /**
     * Holds the periodo of the last captured value element or of viento; direccion and velocidad
     * leave it untouched, so the wind value lands on the viento period.
     */
    private transient String period;
    /**
     * Maps each hour to a 13-cell row for the current day; cell 0 later holds the hour label and
     * cells 1 to 11 hold the values.
     */
    private transient Map<Integer, String[]> hourlyValues;
    /**
     * Held until viento closes, where direction and speed are joined into one column-4 value.
     */
    private transient String windDirection;
    private transient String windSpeed;

    public List<StringTable> getDays() {
        return days;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (capturing) {
            textBuffer.append(new String(ch, start, length));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // Only elements inside a dia are handled, and the column each element fills must match the
        // index noted beside it in startElement.
        if (state == 2) {
            if ("estado_cielo".equals(HtmlText.firstNonEmpty(localName, qName))) {
                setValue(1, textBuffer.toString().trim());
            } else if ("precipitacion".equals(HtmlText.firstNonEmpty(localName, qName))) {
                setValue(6, textBuffer.toString().trim());
            } else if ("prob_precipitacion".equals(HtmlText.firstNonEmpty(localName, qName))) {
                setValue(9, textBuffer.toString().trim());
            } else if ("prob_tormenta".equals(HtmlText.firstNonEmpty(localName, qName))) {
                setValue(11, textBuffer.toString().trim());
            } else if ("cota_nieve_prov".equals(HtmlText.firstNonEmpty(localName, qName))) {
                setValue(7, textBuffer.toString().trim());
            } else if ("prob_nieve".equals(HtmlText.firstNonEmpty(localName, qName))) {
                setValue(10, textBuffer.toString().trim());
            } else if ("temperatura".equals(HtmlText.firstNonEmpty(localName, qName))) {
                setValue(2, textBuffer.toString().trim());
            } else if ("sens_termica".equals(HtmlText.firstNonEmpty(localName, qName))) {
                setValue(3, textBuffer.toString().trim());
            } else if ("humedad_relativa".equals(HtmlText.firstNonEmpty(localName, qName))) {
                setValue(8, textBuffer.toString().trim());
            } else if ("direccion".equals(HtmlText.firstNonEmpty(localName, qName))) {
                capturing = false;
                windDirection = textBuffer.toString().trim();
            } else if ("velocidad".equals(HtmlText.firstNonEmpty(localName, qName))) {
                capturing = false;
                windSpeed = textBuffer.toString().trim();
            } else if ("viento".equals(HtmlText.firstNonEmpty(localName, qName))) {
                // Joins the parts as direction_speed: NE and 15 give NE_15, an empty speed gives
                // NE_0, and an empty direction leaves the cell empty.
                setValue(4, (windDirection.length() > 0
                        ? (windSpeed.length() > 0
                                ? windDirection + "_" + windSpeed
                                : windDirection + "_0")
                        : ""));
            } else if ("racha_max".equals(HtmlText.firstNonEmpty(localName, qName))) {
                setValue(5, textBuffer.toString().trim());
            } else if ("dia".equals(HtmlText.firstNonEmpty(localName, qName))) {
                // add rows
                state = 1;
                List<String[]> allRows = new ArrayList<String[]>();
                // HashMap order is arbitrary, so rows are collected first and sorted by hour
                // below.
                Iterator<Integer> hours = hourlyValues.keySet().iterator();
                int hour;
                while (hours.hasNext()) {
                    hour = hours.next();
                    // The hour-0 row is the fallback for cells that a later hour left empty; when
                    // hour 0 is absent it is null and nothing is merged.
                    String[] firstRow = hourlyValues.get(0);
                    String[] row = hourlyValues.get(hour);
                    // Hours whose cells are all empty are dropped; the label in cell 0 is still
                    // empty at this point, so it does not count as a value.
                    if (hasAnyValue(row)) {
                        mergeMissing(row, firstRow);
                        // Pads the label to two digits, e.g. 7 becomes 07 and 13 stays 13.
                        if (hour < 10) {
                            row[0] = "0" + hour;
                        } else {
                            row[0] = "" + hour;
                        }
                        allRows.add(row);
                    }
                }
                // A numeric sort on the label puts 09 before 10 whatever order the map gave.
                Collections.sort(allRows, new Comparator<String[]>() {
                    @Override
                    public int compare(String[] a, String[] b) {
                        return HtmlText.parseIntOrZero(a[0]) - HtmlText.parseIntOrZero(b[0]);
                    }
                });
                currentDay.setRows(allRows);
                days.add(currentDay);
            }

        }
    }

    @Override
    public void startDocument() {
        // Each parse gets a new day list and starts back in state 0.
        days = new ArrayList<StringTable>();
        state = 0;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (state) {
            case 0:
                if ("prediccion".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    state = 1;
                }
                break;
            case 1:
                if ("dia".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    currentDay = new StringTable();
                    currentDay.setLabel(HtmlText.getAttrOrEmpty(attributes, "fecha"));
                    // A fresh map per day keeps the hours of the previous dia out of this one.
                    hourlyValues = new HashMap<Integer, String[]>();
                    state = 2;
                }
                break;
            case 2:
                if ("estado_cielo".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // estado_cielo 1
                    startCapture(attributes);
                } else if ("precipitacion".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // precipitacion 6
                    startCapture(attributes);
                } else if ("prob_precipitacion".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // prob_precipitacion 9
                    startCapture(attributes);
                } else if ("prob_tormenta".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // prob_tormenta 11
                    startCapture(attributes);
                } else if ("cota_nieve_prov".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // cota_nieve_prov 7
                    startCapture(attributes);
                } else if ("prob_nieve".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // prob_nieve 10
                    startCapture(attributes);
                } else if ("temperatura".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // temperatura 2
                    startCapture(attributes);
                } else if ("sens_termica".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // sens_termica 3
                    startCapture(attributes);
                } else if ("humedad_relativa".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // humedad_relativa 8
                    startCapture(attributes);
                } else if ("viento".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // viento & racha_max, concat direction, velocidad to 4, racha_max 5
                    period = HtmlText.getAttrOrEmpty(attributes, "periodo");
                } else if ("direccion".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // direccion and velocidad capture text without startCapture, so period keeps
                    // the value taken from the enclosing viento.
                    capturing = true;
                    textBuffer = new StringBuilder();
                } else if ("velocidad".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    capturing = true;
                    textBuffer = new StringBuilder();
                } else if ("racha_max".equals(HtmlText.firstNonEmpty(localName, qName))) {
                    // racha_max 5
                    startCapture(attributes);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies a cell from previousRow only where row holds an empty string; null cells and cells
     * beyond previousRow's length are left as they are.
     */
    private void mergeMissing(String[] row, String[] previousRow) {
        if (row != null && previousRow != null) {
            for (int i = 0; i < row.length; i++) {
                if (row[i] != null && row[i].length() == 0 && i < previousRow.length) {
                    row[i] = previousRow[i];
                }
            }
        }
    }

    /**
     * Each captured element starts a new buffer, so text from an earlier element never carries
     * into this one.
     */
    private void startCapture(Attributes attributes) {
        period = HtmlText.getAttrOrEmpty(attributes, "periodo");
        capturing = true;
        textBuffer = new StringBuilder();
    }

    /**
     * Writes value into column element for each hour the current period covers; any other period
     * length, or a non-numeric period, writes nothing.
     */
    private void setValue(int element, String value) {
        capturing = false;
        if (period != null) {
            // Two digits name a single hour, e.g. 14 fills only hour 14.
            if (period.length() == 2) {
                int periodNumber = HtmlText.parseIntOr(period, -1);
                if (periodNumber != -1) {
                    getHourValues(periodNumber)[element] = value;
                }
            } else if (period.length() == 4) {
                int periodFrom = HtmlText.parseIntOr(period.substring(0, 2), -1);
                int periodTo = HtmlText.parseIntOr(period.substring(2), -1);
                if (periodFrom != -1 && periodTo != -1) {
                    // A range that wraps past midnight is cut at 23, so 2002 fills hours 20 to 23
                    // and none of hours 0 to 2.
                    if (periodFrom > 0 && periodTo < periodFrom) {
                        periodTo = 23;
                    }
                    while (periodFrom <= periodTo) {
                        getHourValues(periodFrom)[element] = value;
                        periodFrom++;
                    }
                }
            }
        }
    }

    /**
     * Creates the map and the row for an hour on first use; a new row holds 13 empty strings, so
     * cells never written stay empty rather than null.
     */
    private String[] getHourValues(int hour) {
        if (hourlyValues == null) {
            hourlyValues = new HashMap<Integer, String[]>();
        }
        String[] hourValues = hourlyValues.get(hour);
        if (hourValues == null) {
            hourValues = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", ""};
            hourlyValues.put(hour, hourValues);
        }
        return hourValues;
    }

    /**
     * True if any cell is non-null and non-empty; a null array gives false.
     */
    private boolean hasAnyValue(String[] rows) {
        boolean result = false;
        if (rows != null) {
            for (String row : rows) {
                if (row != null && row.length() > 0) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
