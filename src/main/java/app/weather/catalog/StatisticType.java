/*
 * Names six statistics, each exposing its variable code in variableCode, running from var1 to var4
 * and then media and maxima.
 */
package app.weather.catalog;

public enum StatisticType {

	P5("var1"),
	P20("var2"),
	P100("var3"),
	P200("var4"),
	MEDIA("media"),
	MAXIMA("maxima");

	public final String variableCode;

	private StatisticType(String variableCode) {
		this.variableCode = variableCode;
	}

}
