/*
 * Lists the communities, each with a three-letter code, a one-letter short code and an Android
 * string resource id for its name. COMMUNITIES and PROVINCE_CODES are parallel arrays: row i of
 * PROVINCE_CODES holds the province codes of COMMUNITIES[i]. findByProvinceCode returns the
 * community at the index of the row where it finds a match, and findByCode scans COMMUNITIES for
 * an exact code.
 */
package app.weather.catalog;

import com.pelsafen.weather.R;

public enum Community {

	ANDALUCIA("and", "a", R.string.comunidad_andalucia),
	ARAGON("arn", "r", R.string.comunidad_aragon),
	CANARIAS("coo", "o", R.string.comunidad_canarias),
	CANTABRIA("can", "c", R.string.comunidad_cantabria),
	CASTILLA_LA_MANCHA("clm", "m", R.string.comunidad_castilla_mancha),
	CASTILLA_Y_LEÓN("cle", "l", R.string.comunidad_castilla_leon),
	CATALUNYA("cat", "t", R.string.comunidad_catalunya),
	CIUDAD_DE_CEUTA("ceu", "e", R.string.comunidad_ceuta),
	/**
	 * Shares short code e with CIUDAD_DE_CEUTA, so a short code alone can match two communities.
	 */
	CIUDAD_DE_MELILLA("mel", "e", R.string.comunidad_melilla),
	COMUNIDAD_DE_MADRID("mad", "d", R.string.comunidad_madrid),
	COMUNIDAD_FORAL_DE_NAVARRA("nav", "n", R.string.comunidad_navarra),
	COMUNITAT_VALENCIANA("val", "v", R.string.comunidad_valenciana),
	EXTREMADURA("ext", "x", R.string.comunidad_extremadura),
	GALICIA("gal", "g", R.string.comunidad_galicia),
	ILLES_BALEARS("bal", "b", R.string.comunidad_baleares),
	LA_RIOJA("rio", "i", R.string.comunidad_rioja),
	PAIS_VASCO("pva", "p", R.string.comunidad_pais_vasco),
	PRINCIPADO_DE_ASTURIAS("ast", "s", R.string.comunidad_asturias),
	REGION_DE_MURCIA("mur", "u", R.string.comunidad_murcia);
	
	/**
	 * The order must match the rows of PROVINCE_CODES; reordering one array without the other
	 * makes findByProvinceCode return the wrong community.
	 */
	public static final Community[] COMMUNITIES = { Community.ANDALUCIA, Community.ARAGON, Community.CANARIAS,
			Community.CANTABRIA, Community.CASTILLA_LA_MANCHA, Community.CASTILLA_Y_LEÓN, Community.CATALUNYA, 
			Community.CIUDAD_DE_CEUTA, Community.CIUDAD_DE_MELILLA, Community.COMUNIDAD_DE_MADRID,
			Community.COMUNIDAD_FORAL_DE_NAVARRA, Community.COMUNITAT_VALENCIANA, Community.EXTREMADURA,
			Community.GALICIA, Community.ILLES_BALEARS, Community.LA_RIOJA, Community.PAIS_VASCO,
			Community.PRINCIPADO_DE_ASTURIAS, Community.REGION_DE_MURCIA };

	/**
	 * Entries are two-character strings compared exactly, so a lookup needs the leading zero: 04
	 * matches the first row but 4 matches nothing.
	 */
	public static final String[][] PROVINCE_CODES = { { "04", "11", "14", "18", "21", "23", "29", "41" },
			{ "22", "44", "50" },
			{ "35", "38" },
			{ "39" },
			{ "02", "13", "16", "19", "45" },
			{ "05", "09", "24", "34", "37", "40", "42", "47", "49" },
			{ "08", "17", "25", "43" },
			{ "51" },
			{ "52" },
			{ "28" },
			{ "31" },
			{ "03", "12", "46" },
			{ "06", "10" },
			{ "15", "27", "32", "36" },
			{ "07" },
			{ "26" },
			{ "01", "48", "20" },
			{ "33" },
			{ "30" } };

	private String code;

	private String shortCode;

	private int nameResId;

	Community(String code, String shortCode, int nameResId) {
		this.code = code;
		this.shortCode = shortCode;
		this.nameResId = nameResId;
	}

	public String getCode() {
		return code;
	}

	public String getShortCode() {
		return shortCode;
	}
	
	public int getNameResId() {
		return nameResId;
	}

	/**
	 * Exact, case-sensitive match on the three-letter code: mad gives COMUNIDAD_DE_MADRID, while
	 * MAD, an unknown code or null gives null.
	 */
	public static Community findByCode(String code) {
		if (code != null) {
			for (int i = 0; i < COMMUNITIES.length; i++) {
				if (COMMUNITIES[i].getCode().equals(code)) {
					return COMMUNITIES[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the community of the first row containing the code: 28 is found in row 9, giving
	 * COMMUNITIES[9], COMUNIDAD_DE_MADRID; an unknown code or null gives null.
	 */
	public static Community findByProvinceCode(String provinceCode) {
		if (provinceCode != null) {
			for (int i = 0; i < PROVINCE_CODES.length; i++) {
				for (String code : PROVINCE_CODES[i]) {
					if (code.equals(provinceCode)) {
						return COMMUNITIES[i];
					}
				}
			}
		}
		return null;
	}

}
