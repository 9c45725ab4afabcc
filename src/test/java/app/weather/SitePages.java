package app.weather;

import app.net.xml.HttpXmlFetcher;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.site.SiteServer;
import standin.site.SiteFiles;

/** Serves small pages, written as the site gives them (ISO-8859-1), to the clients under test. */
public abstract class SitePages {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected final HttpXmlFetcher fetcher = new HttpXmlFetcher();
    private SiteServer site;

    @Before
    public void startSite() throws Exception {
        site = SiteServer.start(folder.getRoot());
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /** Writes the page answered for http://www.aemet.es/PATH?QUERY. */
    protected void page(String pathAndQuery, String body) throws Exception {
        SiteFiles.write(folder.getRoot(), "www.aemet.es/" + pathAndQuery, body);
    }
}
