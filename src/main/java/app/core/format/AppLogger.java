/*
 * Writes Android log messages under one tag, dropping any below a minimum level fixed at
 * construction. The leveled methods (info, warn, error, debug) all funnel into log, which checks
 * the precomputed flag for that level and formats the text as a prefix plus an optional message. A
 * shared instance is held statically. init sets it only on its first call, and getInstance creates
 * one with a fixed default tag at INFO if none exists. So init must run before the first
 * getInstance for its settings to apply.
 */
package app.core.format;

import android.util.Log;

public class AppLogger {
    private static AppLogger instance;
    
    private final boolean verboseEnabled;
    private final boolean debugEnabled;
    private final boolean infoEnabled;
    private final boolean warnEnabled;
    private final boolean errorEnabled;
    
    private final String tag;
    
    public AppLogger(String tag, int logLevel) {
        super();
        this.tag = tag;
        
        /* initialize the level */
        verboseEnabled = logLevel <= Log.VERBOSE;
        // Android's levels rise from VERBOSE through ERROR, so a threshold enables its own level
        // and every level above it; with INFO, debug and verbose are false and info, warn and
        // error are true.
        debugEnabled = logLevel <= Log.DEBUG;
        infoEnabled = logLevel <= Log.INFO;
        warnEnabled = logLevel <= Log.WARN;
        errorEnabled = logLevel <= Log.ERROR;
    }
    
    public static void init(String tag, int logLevel) {
        if (instance == null) {
            instance = new AppLogger(tag, logLevel);
        }
    }
    
    /**
     * With prefix "Net" and message "timeout" this gives "Net: timeout " with a trailing space; a
     * null message yields the prefix alone.
     */
    private static String formatMessage(String prefix, String message) {
        StringBuilder res = new StringBuilder(prefix);
        if (message != null) {
            res.append(": ");
            res.append(message);
            res.append(" ");
        }
        return res.toString();
    }
    
    // INFO
    public void info(String message, Throwable e) {
        // The single text goes in as the prefix with a null message, so it is logged without the
        // ": " separator.
        log(Log.INFO, message, null, e);
    }
    
    public void info(String prefix, String message) {
        info(prefix, message, null);
    }
    
    public void info(String prefix, String message, Throwable e) {
        log(Log.INFO, prefix, message, e);
    }
    
    // WARN
    public void warn(String message, Throwable e) {
        log(Log.WARN, message, null, e);
    }
    
    public void warn(String prefix, String message) {
        warn(prefix, message, null);
    }
    
    public void warn(String prefix, String message, Throwable e) {
        log(Log.WARN, prefix, message, e);
    }
    
    public static AppLogger getInstance() {
        if (instance == null) {
            // This is the fallback when init has not run; a later init call then has no effect.
            instance = new AppLogger("PelsaFen", Log.INFO);
        }
        return instance;
    }
    
    // ERROR
    public void error(String message, Throwable e) {
        log(Log.ERROR, message, null, e);
    }
    
    public void error(String prefix, String message) {
        error(prefix, message, null);
    }
    
    public void error(String prefix, String message, Throwable e) {
        log(Log.ERROR, prefix, message, e);
    }
    
    // DEBUG
    public void debug(String prefix, String message) {
        debug(prefix, message, null);
    }
    
    public void debug(String prefix, String message, Throwable e) {
        log(Log.DEBUG, prefix, message, e);
    }
    
    /**
     * A level outside VERBOSE to ERROR matches no case and is silently dropped; VERBOSE output is
     * reachable only through this method, as no verbose overload exists.
     */
    public void log(int logLevel, String prefix, String message, Throwable e) {
        switch (logLevel) {
            case Log.VERBOSE:
                if (verboseEnabled) {
                    if (e == null) {
                        Log.v(tag, formatMessage(prefix, message));
                    } else {
                        Log.v(tag, formatMessage(prefix, message), e);
                    }
                }
            break;
            case Log.DEBUG:
                if (debugEnabled) {
                    if (e == null) {
                        Log.d(tag, formatMessage(prefix, message));
                    } else {
                        Log.d(tag, formatMessage(prefix, message), e);
                    }
                }
            break;
            case Log.INFO:
                if (infoEnabled) {
                    if (e == null) {
                        Log.i(tag, formatMessage(prefix, message));
                    } else {
                        Log.i(tag, formatMessage(prefix, message), e);
                    }
                }
            break;
            case Log.WARN:
                if (warnEnabled) {
                    if (e == null) {
                        Log.w(tag, formatMessage(prefix, message));
                    } else {
                        Log.w(tag, formatMessage(prefix, message), e);
                    }
                }
            break;
            case Log.ERROR:
                if (errorEnabled) {
                    if (e == null) {
                        Log.e(tag, formatMessage(prefix, message));
                    } else {
                        Log.e(tag, formatMessage(prefix, message), e);
                    }
                }
            break;
        }
    }
}
