/*
 * Copies an input stream into a file. copyToFile starts at attempt 1, copyWithRetry rewinds and
 * recurses on failure, and a final IOException escapes unchecked.
 */
package app.io;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class FileCopier {
    private static void copyWithRetry(InputStream in, String outPath, int retry) throws IOException {
        try {
            copyStream(in, outPath);
        } catch (IOException e) {
            // Attempts 1 to 3 fail into a retry; attempt 4 rethrows, so four copies are tried in
            // all.
            if (retry > 3) {
                throw e;
            }
            try {
                // This rewinds only to a mark the caller set; a failed reset is ignored and the
                // retry reads on from the current position.
                in.reset();
            } catch (IOException ignored) { }
            copyWithRetry(in, outPath, retry + 1);
        }
    }
    
    /**
     * Copy the stream to a file with the given name.<br/>
     * On I/O errors, resets the stream and retries copying it up to 3 times.
     */
    static void copyToFile(InputStream in, String outPath) {
        try {
            copyWithRetry(in, outPath, 1);
        } catch (IOException e) {
            // rethrown unchecked, without wrapping
            throw FileCopier.<RuntimeException>sneakyThrow(e);
        }
    }
    
    private static void copyStream(InputStream in, String outPath) throws IOException {
        FileOutputStream out = null;
        try
        {
            // Opening the file truncates it, so each retry rewrites it from the start.
            out = new FileOutputStream(outPath);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } finally {
            closeQuietly(out);
        }
    }
    
    static void closeQuietly(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException ignore) {
                /* nothing to do */
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape undeclared; the return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}
