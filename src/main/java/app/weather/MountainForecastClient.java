package app.weather;

import app.core.format.LocaleDateFormats;
import app.forecast.bulletin.Panel;
import app.net.xml.XmlFetcher;
import app.weather2.AemetParseException;
import app.weather2.SelectOptionsParser;
import app.weather2.SelectorFactory;
import app.weather.parser.mountain.MountainForecastParser;
import app.weather.parser.mountain.MountainTextParser;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Fetches mountain forecasts: a panel from a dated XML feed, then its snow text from a second feed.
 */
public final class MountainForecastClient {

	private static final SimpleDateFormat dateFormat = LocaleDateFormats.createFormat("yyyyMMdd");

	private XmlFetcher fetcher;

	public MountainForecastClient(XmlFetcher fetcher) {
		this.fetcher = fetcher;
	}

	public Map<String, String> fetchMountainSummary() throws AemetParseException {
		String url = "http://www.aemet.es/es/eltiempo/prediccion/montana";
		InputStream in = fetcher().open(url);
		SelectOptionsParser parser = SelectorFactory.createMontanaSelector();
		fetcher().parse(in, parser);
		return parser.getOptions();
	}

	public XmlFetcher fetcher() {
		return fetcher;
	}

	public static String mountainUrl(String id) {
		return "http://www.aemet.es/es/eltiempo/prediccion/montana?w=&p=" + id;
	}

	public Panel fetchMountainForecast(String id) throws AemetParseException {
		// The file name carries today's date as eight digits (yyyyMMdd) in the format's time zone,
		// so only the current day's feed is ever requested.
		String date;
		synchronized (dateFormat) {
			date = dateFormat.format(new Date());
		}
		String url = "http://www.aemet.es/xml/montana/" + date + "_predmmon_" + id + ".xml";
		InputStream in = fetcher().open(url);
		MountainForecastParser parser = new MountainForecastParser();
		fetcher().parse(in, parser);
		Panel panel = parser.getResult();
		// The second feed is read only when the first produced a panel; otherwise null is
		// returned.
		if (panel != null) {
			url = "http://www.aemet.es/xml/montana/p18t" + id + ".xml";
			try {
				in = fetcher().open(url);
			} catch (AemetParseException e) {
				// A missing snow text gives no stream to parse, and the panel stays hidden.
				in = null;
			}
			MountainTextParser parser2 = new MountainTextParser();
			fetcher().parse(in, parser2);
			// Snow text and visibility are set only for non-empty text; otherwise the panel is left as
			// the parser built it.
			if (parser2.getResult() != null && parser2.getResult().length() > 0) {
				panel.setSnowText(parser2.getResult());
				panel.setVisible(true);
			}
		}
		return panel;
	}
}
