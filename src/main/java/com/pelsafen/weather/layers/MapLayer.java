/*
 * Enumerates the selectable map layers. Each has an optional key name, a title string resource, a
 * standalone flag and a group number that several layers share. Layers built from a group number
 * alone are standalone and have no name or title. File prefixes and description resources are
 * chosen by identity checks. A fixed array listing every constant gives each one a stable position
 * for getIndex and fromIndex.
 */
package com.pelsafen.weather.layers;

import com.pelsafen.weather.R;

public enum MapLayer {

    // Temática
    PREDICCION_GENERAL("general", R.string.completo, 8),
    /**
     * Group-only constructor: null name, title resource 0 and standalone true. It shares group 8
     * with PREDICCION_GENERAL.
     */
    PREDICCION_COMUNIDADES(8),
    RADAR_COMPOSICION("composicion", R.string.composicion, 7),
    RADAR_REGIONAL(7),
    RAYOS_PENINSULA("rayosPeninsula", R.string.peninsula, 10),
    RAYOS_CANARIAS("rayosCanarias", R.string.islas_canarias, 10),
    SATELITE_INFRARROJA("sateliteInfrarroja", R.string.infrarroja, 11),
    SATELITE_VISIBLE("sateliteVisible", R.string.visible, 11),
    SATELITE_MASAS("sateliteMasas", R.string.masas_de_aire, 11),
    AVISOS("avisos", R.string.mapa_avisos, 12),
    TEMPERATURAS_PENINSULA("temperaturasPeninsula", R.string.peninsula, 13),
    TEMPERATURAS_CANARIAS("temperaturasCanarias", R.string.islas_canarias, 13),
    PRECIPITACION_PENINSULA("precipitacionPeninsula", R.string.peninsula, 14),
    PRECIPITACION_CANARIAS("precipitacionCanarias", R.string.islas_canarias, 14),
    MAPA_HARMONIE_CCAA(19),
    CEPPM_AREAS(21),
    CEPPM_ATLANTICO_NORTE("mapaAtlanticoNorte", R.string.ceppm_atlantico_norte, 20),
    MAPA_RADIACION_PENINSULA("mapaRadiacionPeninsula", R.string.peninsula, 17),
    MAPA_RADIACION_CANARIAS("mapaRadiacionCanarias", R.string.islas_canarias, 17),
    MAPA_HARMONIE_PENINSULA("mapaHarmoniePeninsula", R.string.peninsula, 18),
    MAPA_HARMONIE_CANARIAS("mapaHarmonieCanarias", R.string.islas_canarias, 18),
    MAPA_BALANCE_HIDRICO_PENINSULA("mapaBalanceHidricoPeninsula", R.string.peninsula, 22),
    MAPA_BALANCE_HIDRICO_CANARIAS("mapaBalanceHidricoCanarias", R.string.islas_canarias, 22),
    MAPA_INCENDIOS_PENINSULA("mapaIncendiosPeninsula", R.string.peninsula, 23),
    MAPA_INCENDIOS_CANARIAS("mapaIncendiosCanarias", R.string.islas_canarias, 23);

    /**
     * Set once by the constructors. group ties related variants together; for example, both
     * lightning layers have 10 and all three satellite layers have 11.
     */
    private String name;
    private int titleRes;
    private boolean standalone;
    private int group;

    /**
     * Named layers made through this constructor are never standalone; only the four-argument form
     * sets the flag directly.
     */
    MapLayer(String nombre, int recurso, int indice) {
        this(nombre, recurso, false, indice);
    }

    MapLayer(String nombre, int recurso, boolean independiente, int indice) {
        name = nombre;
        titleRes = recurso;
        standalone = independiente;
        group = indice;
    }

    MapLayer(int indice) {
        this(null, 0, true, indice);
    }

    // Getters
    public String getName() {
        return name;
    }

    public int getGroup() {
        return group;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public boolean isStandalone() {
        return standalone;
    }

    /**
     * Every constant except the three satellite layers matches a branch above, so the final return
     * is reached only by those. Both Harmonie groups share the same prefix.
     */
    public String getFilePrefix() {
        if (this == PREDICCION_GENERAL || this == PREDICCION_COMUNIDADES) {
            return "prediccion_";
        }
        if (this == RADAR_COMPOSICION || this == RADAR_REGIONAL) {
            return "radar_";
        }
        if (this == RAYOS_PENINSULA || this == RAYOS_CANARIAS) {
            return "rayos_";
        }
        if (this == TEMPERATURAS_PENINSULA || this == TEMPERATURAS_CANARIAS) {
            return "temperaturas_";
        }
        if (this == PRECIPITACION_PENINSULA || this == PRECIPITACION_CANARIAS) {
            return "precipitacion_";
        }
        if (this == AVISOS) {
            return "avisos_";
        }
        if (this == MAPA_HARMONIE_CCAA) {
            return "mapa_harmonie_";
        }
        if (this == CEPPM_AREAS || this == CEPPM_ATLANTICO_NORTE) {
            return "ceppm_";
        }
        if (this == MAPA_RADIACION_PENINSULA || this == MAPA_RADIACION_CANARIAS) {
            return "mapa_radiacion_";
        }
        if (this == MAPA_HARMONIE_PENINSULA || this == MAPA_HARMONIE_CANARIAS) {
            return "mapa_harmonie_";
        }
        if (this == MAPA_BALANCE_HIDRICO_PENINSULA || this == MAPA_BALANCE_HIDRICO_CANARIAS) {
            return "mapa_balance_hidrico_";
        }
        if (this == MAPA_INCENDIOS_PENINSULA || this == MAPA_INCENDIOS_CANARIAS) {
            return "mapa_incendios_";
        }
        return "satelite_";
    }

    /**
     * Linear search through copyValues. That array lists all 25 constants in declaration order, so
     * the result equals ordinal() and -1 is not reached for any current constant.
     */
    public int getIndex() {
        MapLayer[] capas = copyValues();
        for (int i = 0; i < capas.length; i++) {
            if (this == capas[i]) {
                return i;
            }
        }
        return -1;
    }

    public int getDescriptionRes() {
        if (this == PREDICCION_GENERAL || this == PREDICCION_COMUNIDADES) {
            return R.string.prediccion_mapa_titulo;
        }
        if (this == SATELITE_INFRARROJA || this == SATELITE_VISIBLE || this == SATELITE_MASAS) {
            return R.string.prediccion_satelite_titulo;
        }
        if (this == RADAR_COMPOSICION || this == RADAR_REGIONAL) {
            return R.string.prediccion_radar_titulo;
        }
        if (this == RAYOS_PENINSULA || this == RAYOS_CANARIAS) {
            return R.string.prediccion_rayos_titulo;
        }
        if (this == TEMPERATURAS_PENINSULA || this == TEMPERATURAS_CANARIAS) {
            return R.string.prediccion_temperaturas_titulo;
        }
        if (this == PRECIPITACION_PENINSULA || this == PRECIPITACION_CANARIAS) {
            return R.string.prediccion_precipitacion_titulo;
        }
        if (this == AVISOS) {
            return R.string.avisos_compartir;
        }
        if (this == MAPA_HARMONIE_CCAA) {
            return R.string.mapa_harmonie_ccaa;
        }
        if (this == CEPPM_AREAS) {
            return R.string.ceppm_areas;
        }
        if (this == CEPPM_ATLANTICO_NORTE) {
            return R.string.ceppm_atlantico_norte;
        }
        if (this == MAPA_RADIACION_PENINSULA || this == MAPA_RADIACION_CANARIAS) {
            return R.string.prediccion_mapa_radiacion;
        }
        if (this == MAPA_HARMONIE_PENINSULA || this == MAPA_HARMONIE_CANARIAS) {
            return R.string.prediccion_mapa_harmonie;
        }
        if (this == MAPA_BALANCE_HIDRICO_PENINSULA || this == MAPA_BALANCE_HIDRICO_CANARIAS) {
            return R.string.mapa_balance_hidrico;
        }
        if (this == MAPA_INCENDIOS_PENINSULA || this == MAPA_INCENDIOS_CANARIAS) {
            return R.string.mapa_incendios;
        }
        // Every current constant matches a branch above, so 0 is returned only for a constant
        // added without one.
        return 0;
    }

    /**
     * Inverse of getIndex: fromIndex(9) returns AVISOS, and any index below 0 or above 24 returns
     * null.
     */
    public static MapLayer fromIndex(int indice) {
        MapLayer[] capas = copyValues();
        if (indice >= 0 && indice < capas.length) {
            return capas[indice];
        }
        return null;
    }

    // Métodos privados
    private static MapLayer[] copyValues() {
        // Builds a fresh array on each call, so no caller can alter one shared between calls.
        // Reordering it would change what getIndex and fromIndex map, breaking any stored indices.
        return new MapLayer[]{PREDICCION_GENERAL, PREDICCION_COMUNIDADES, RADAR_COMPOSICION,
                RADAR_REGIONAL, RAYOS_PENINSULA, RAYOS_CANARIAS, SATELITE_INFRARROJA,
                SATELITE_VISIBLE, SATELITE_MASAS, AVISOS, TEMPERATURAS_PENINSULA,
                TEMPERATURAS_CANARIAS, PRECIPITACION_PENINSULA, PRECIPITACION_CANARIAS,
                MAPA_HARMONIE_CCAA, CEPPM_AREAS, CEPPM_ATLANTICO_NORTE,
                MAPA_RADIACION_PENINSULA, MAPA_RADIACION_CANARIAS, MAPA_HARMONIE_PENINSULA,
                MAPA_HARMONIE_CANARIAS, MAPA_BALANCE_HIDRICO_PENINSULA, MAPA_BALANCE_HIDRICO_CANARIAS,
                MAPA_INCENDIOS_PENINSULA, MAPA_INCENDIOS_CANARIAS};
    }
}
