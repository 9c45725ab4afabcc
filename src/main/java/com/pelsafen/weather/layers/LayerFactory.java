/*
 * Builds a MapConfig for a chosen layer. It attaches a base URL resolved from AemetImageUrls for
 * the radar, lightning and satellite layers, and null for every other layer.
 */
package com.pelsafen.weather.layers;

import app.weather.AemetImageUrls;
import app.weather.catalog.RadarImage;
import app.weather.catalog.SatelliteChannel;

import static com.pelsafen.weather.layers.MapLayer.*;

public final class LayerFactory {

    /**
     * The region and its display name pass straight into MapConfig; the region is also used to
     * resolve the regional radar URL.
     */
    public static MapConfig create(AemetImageUrls urls, MapLayer capa, int capaIndex,
                                   String región, String regiónNombre) {
        String prefijo = resolveSource(urls, capa, región);
        return new MapConfig(capa, capaIndex, región, regiónNombre, prefijo);
    }

    /**
     * Each of the seven handled layers maps to exactly one AemetImageUrls call, with the enum
     * argument picked from the layer.
     */
    private static String resolveSource(AemetImageUrls urls, MapLayer capa, String zona) {
        if (capa == RADAR_COMPOSICION) {
            return urls.getRadarUnavailableUrl();
        }
        if (capa == RADAR_REGIONAL) {
            return urls.getZoneRadarUnavailableUrl(zona);
        }
        if (capa == RAYOS_PENINSULA) {
            return urls.getLightningBaseUrl(RadarImage.PENINSULA);
        }
        if (capa == RAYOS_CANARIAS) {
            return urls.getLightningBaseUrl(RadarImage.CANARIAS);
        }
        if (capa == SATELITE_INFRARROJA) {
            return urls.getSatelliteBaseUrl(SatelliteChannel.INFRARROJA);
        }
        if (capa == SATELITE_MASAS) {
            return urls.getSatelliteBaseUrl(SatelliteChannel.MASAS_AIRE);
        }
        if (capa == SATELITE_VISIBLE) {
            return urls.getSatelliteBaseUrl(SatelliteChannel.VISIBLE);
        }
        // Forecasts, warnings, temperature, precipitation and all model maps get no prefix.
        return null;
    }
}
