package standin.site;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the files a SiteServer serves: root/HOST/PATH?QUERY answers http://HOST/PATH?QUERY.
 */
public final class SiteFiles {

    private SiteFiles() {
    }

    public static void write(File root, String hostPathAndQuery, byte[] body) throws IOException {
        File file = new File(root, hostPathAndQuery);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    /** A page in ISO-8859-1, the encoding the app reads pages in. */
    public static void write(File root, String hostPathAndQuery, String page) throws IOException {
        write(root, hostPathAndQuery, page.getBytes(StandardCharsets.ISO_8859_1));
    }
}
