/*
 * Loads the dated image lists for one map layer on a background thread and returns them in a
 * SparseArray keyed by sub-layer index. The constructor fixes the image URL source, the warning
 * source, the layer and the region. loadInBackground then takes one branch per layer, calls the
 * matching AemetImageUrls or WarningService method, and turns each returned page entry into a
 * ForecastItem. Single-series layers fill only key 0. Multi-series layers loop over a pair of
 * parallel arrays from the nested interfaces and make one call per variable.
 */
package com.pelsafen.weather.layers;

import app.core.format.AppLogger;
import app.core.format.ResultLoader;
import app.weather.AemetImageUrls;
import app.weather.WarningService;
import app.weather.catalog.ExtremeType;
import app.weather.catalog.ForecastVariable;
import app.weather.catalog.MapRegion;
import app.weather.catalog.MapZone;
import app.weather.catalog.ObservedVariable;
import app.weather.catalog.RadarImage;
import app.weather.catalog.SatelliteChannel;
import app.weather.catalog.StatisticType;
import app.weather.catalog.VerticalLevel;
import app.weather.catalog.WeatherVariable;
import app.weather2.AemetParseException;
import app.parse.html.DatePageHandler;

import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import static com.pelsafen.weather.layers.MapLayer.*;

public class LayerDataLoader extends ResultLoader<SparseArray<List<ForecastItem>>> {

    /**
     * Read only by the PREDICCION_COMUNIDADES, RADAR_REGIONAL, MAPA_HARMONIE_CCAA and CEPPM_AREAS
     * branches; every other layer ignores it.
     */
    private String región;
    private AemetImageUrls mapSource;
    private WarningService warningSource;
    private MapLayer layer;

    // Constructor
    public LayerDataLoader(Context context, AemetImageUrls urls, WarningService service,
                           MapLayer capa, String zona) {
        super(context);
        this.mapSource = urls;
        this.warningSource = service;
        this.layer = capa;
        this.región = zona;
    }

    /**
     * Copies each entry's date and image into a new ForecastItem in source order. A null source
     * yields an empty list rather than null, so every key the loader puts maps to a non-null list.
     */
    private List<ForecastItem> toEntries(List<DatePageHandler.Entry> source) {
        List<ForecastItem> result = new ArrayList<>();
        if (source != null) {
            for (DatePageHandler.Entry entry : source) {
                result.add(new ForecastItem(entry.date, entry.image));
            }
        }
        return result;
    }

    @Override
    public SparseArray<List<ForecastItem>> loadInBackground() {
        SparseArray<List<ForecastItem>> datos = new SparseArray<>();
        try {
            if (layer == PREDICCION_GENERAL || layer == PREDICCION_COMUNIDADES) {
                // Only the community layer narrows the request by region; the general forecast
                // passes null in its place.
                String zona = layer == PREDICCION_COMUNIDADES? región : null;
                datos.put(0, toEntries(mapSource.getForecastImages(zona)));
            } else if (layer == RADAR_COMPOSICION) {
                datos.put(0, toEntries(mapSource.getRadarImages()));
            } else if (layer == RADAR_REGIONAL) {
                datos.put(0, toEntries(mapSource.getRadarImagesForZone(región)));
            } else if (layer == RAYOS_PENINSULA || layer == RAYOS_CANARIAS) {
                RadarImage tipo = layer == RAYOS_PENINSULA ? RadarImage.PENINSULA : RadarImage.CANARIAS;
                datos.put(0, toEntries(mapSource.getLightningImages(tipo)));
            } else if (layer == SATELITE_INFRARROJA || layer == SATELITE_MASAS ||
                    layer == SATELITE_VISIBLE) {
                SatelliteChannel tipo = layer == SATELITE_INFRARROJA ? SatelliteChannel.INFRARROJA :
                        (layer == SATELITE_MASAS? SatelliteChannel.MASAS_AIRE : SatelliteChannel.VISIBLE);
                datos.put(0, toEntries(mapSource.getSatelliteImages(tipo)));
            } else if (layer == AVISOS) {
                datos.put(0, toEntries(warningSource.getMaps()));
            } else if (layer == TEMPERATURAS_PENINSULA || layer == TEMPERATURAS_CANARIAS) {
                MapZone zona = layer == TEMPERATURAS_PENINSULA? MapZone.PENINSULA : MapZone.CANARIAS;
                // The loop is bounded by the indices array, so each values array must be at least
                // as long as its indices. For Peninsula temperatures this makes four
                // getTemperatureImages calls, putting keys 0 to 3.
                for (int i=0; i<TemperatureExtremeLayers.indices.length; i++) {
                    ExtremeType tipo = TemperatureExtremeLayers.values[i];
                    datos.put(TemperatureExtremeLayers.indices[i], toEntries(mapSource.getTemperatureImages(zona, tipo)));
                }
            } else if (layer == PRECIPITACION_PENINSULA || layer == PRECIPITACION_CANARIAS) {
                MapZone zona = layer == PRECIPITACION_PENINSULA ? MapZone.PENINSULA : MapZone.CANARIAS;
                for (int i = 0; i< PrecipitationPercentileLayers.indices.length; i++) {
                    StatisticType tipo = PrecipitationPercentileLayers.values[i];
                    datos.put(PrecipitationPercentileLayers.indices[i], toEntries(mapSource.getProbabilityImages(zona, tipo)));
                }
            } else if (layer == MAPA_HARMONIE_PENINSULA || layer == MAPA_HARMONIE_CANARIAS ||
                    layer == MAPA_HARMONIE_CCAA) {
                for (int i= 0; i< SurfaceVariableLayers.indices.length; i++) {
                    WeatherVariable variable = SurfaceVariableLayers.values[i];
                    List<DatePageHandler.Entry> entries;
                    // The CCAA variant is addressed by region code and the others by a MapRegion
                    // chosen from the layer; either way there is one list per surface variable.
                    if (layer == MAPA_HARMONIE_CCAA) {
                        entries = mapSource.getHarmonieCcaaImages(región, variable);
                    } else {
                        MapRegion tipo = layer == MAPA_HARMONIE_PENINSULA? MapRegion.PENINSULA : MapRegion.CANARIAS;
                        entries = mapSource.getHarmonieImages(tipo, variable);
                    }
                    datos.put(SurfaceVariableLayers.indices[i], toEntries(entries));
                }
            } else if (layer == CEPPM_AREAS) {
                for (int i = 0; i< PressureLevelMapLayers.indices.length; i++) {
                    VerticalLevel variable = PressureLevelMapLayers.values[i];
                    List<DatePageHandler.Entry> entries;
                    entries = mapSource.getCeppmHemImages(región, variable);
                    datos.put(PressureLevelMapLayers.indices[i], toEntries(entries));
                }
            } else if (layer == CEPPM_ATLANTICO_NORTE) {
                // One request per ForecastVariable; neither region nor zone applies to this layer.
                for (int i = 0; i< SurfaceMapLayers.indices.length; i++) {
                    ForecastVariable variable = SurfaceMapLayers.values[i];
                    List<DatePageHandler.Entry> entries;
                    entries = mapSource.getAtlanticNorthImages(variable);
                    datos.put(SurfaceMapLayers.indices[i], toEntries(entries));
                }
            } else if (layer == MAPA_RADIACION_PENINSULA || layer == MAPA_RADIACION_CANARIAS) {
                MapZone zona = layer == MAPA_RADIACION_PENINSULA ? MapZone.PENINSULA : MapZone.CANARIAS;
                datos.put(0, toEntries(mapSource.getUvImages(zona)));
            } else if (layer == MAPA_BALANCE_HIDRICO_PENINSULA || layer == MAPA_BALANCE_HIDRICO_CANARIAS) {
                MapZone zona = layer == MAPA_BALANCE_HIDRICO_PENINSULA ? MapZone.PENINSULA : MapZone.CANARIAS;
                for (int i = 0; i< HydricBalanceLayers.indices.length; i++) {
                    ObservedVariable variable = HydricBalanceLayers.values[i];
                    datos.put(HydricBalanceLayers.indices[i], toEntries(mapSource.getWaterBalanceImages(zona, variable)));
                }
            } else if (layer == MAPA_INCENDIOS_PENINSULA || layer == MAPA_INCENDIOS_CANARIAS) {
                MapZone zona = layer == MAPA_INCENDIOS_PENINSULA ? MapZone.PENINSULA : MapZone.CANARIAS;
                datos.put(0, toEntries(mapSource.getFireRiskImages(zona)));
            }
        } catch (AemetParseException ex) {
            AppLogger.getInstance().error("FechasLoader", ex);
        }
        return datos;
    }

    /**
     * Each nested interface holds two parallel, implicitly static final arrays: indices gives the
     * SparseArray key, and values gives the variable requested for that key at the same position.
     */
    interface SurfaceVariableLayers {
        int[] indices = { 0, 1, 2, 3, 4, 5, 6 };
        WeatherVariable[] values = { WeatherVariable.TEMPERATURA, WeatherVariable.PRECIPITACION,
                WeatherVariable.PRESION, WeatherVariable.VIENTO, WeatherVariable.NUBOSIDAD,
                WeatherVariable.RACHA, WeatherVariable.DESCARGAS_ELECTRICAS };
    }

    /**
     * Two series for CEPPM_AREAS: surface pressure at key 0 and 500 hPa temperature/geopotential
     * at key 1.
     */
    interface PressureLevelMapLayers {
        int[] indices = { 0, 1 };
        VerticalLevel[] values = { VerticalLevel.SUPERFICIE_PRESION, VerticalLevel.HPA500_TEMPERATURA_GEOPOTENCIAL };
    }

    /**
     * Six precipitation statistics, stored at keys 0 to 5 in array order.
     */
    interface PrecipitationPercentileLayers {
        int[] indices = { 0, 1, 2, 3, 4, 5 };
        StatisticType[] values = { StatisticType.P5, StatisticType.P20, StatisticType.P100,
                StatisticType.P200, StatisticType.MEDIA, StatisticType.MAXIMA };
    }

    /**
     * Minima and maxima, each with its variation map, at keys 0 to 3.
     */
    interface TemperatureExtremeLayers {
        int[] indices = { 0, 1, 2, 3 };
        ExtremeType[] values = { ExtremeType.MINIMAS, ExtremeType.MINIMAS_VARIACION,
                ExtremeType.MAXIMAS, ExtremeType.MAXIMAS_VARIACION };
    }

    interface SurfaceMapLayers {
        /**
         * Key order differs from array order at positions 2 and 3. values[2],
         * SUPERIFICE_NUBOSIDAD, is stored under key 3, and values[3], SUPERFICIE_VIENTO, under key
         * 2. The rest map position to the same key.
         */
        int[] indices = { 0, 1, 3, 2, 4, 5, 6, 7 };
        ForecastVariable[] values = { ForecastVariable.SUPERFICIE_PRESION, ForecastVariable.SUPERFICIE_PRECIPITACION,
                ForecastVariable.SUPERIFICE_NUBOSIDAD, ForecastVariable.SUPERFICIE_VIENTO,
                ForecastVariable.SUPERFICIE_TEMPERATURA, ForecastVariable.HPA850_TEMP_GEO,
                ForecastVariable.HPA500_TEMP_GEO, ForecastVariable.HPA300_VIEN_GEO };
    }

    /**
     * Four observed water balance series at keys 0 to 3.
     */
    interface HydricBalanceLayers {
        int[] indices = { 0, 1, 2, 3 };
        ObservedVariable[] values = { ObservedVariable.PREC_ACUM, ObservedVariable.ETP_ACUM,
                ObservedVariable.HUM_SUELO_SUPERF, ObservedVariable.HUM_SUELO_MAX_MIN };
    }
}
