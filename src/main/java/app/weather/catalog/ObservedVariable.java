/*
 * Names four observed variables, each exposing its code string through the public code field.
 */
package app.weather.catalog;

public enum ObservedVariable {

	PREC_ACUM("acum"),
	ETP_ACUM("norm"),
	HUM_SUELO_SUPERF("ant"),
	HUM_SUELO_MAX_MIN("hum");
	
	public final String code;
	
	private ObservedVariable(String variableCode) {
		this.code = variableCode;
	}
	
}
