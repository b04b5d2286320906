/* Stand-in for the xlog logger (served only as an AAR, which cannot serve main code here): part of a small working replacement. */
package lie.assist.xlog;

import android.util.Log;

import lie.assist.xlog.printer.Printer;

public final class XLog {
    private static volatile LogConfiguration configuration;
    private static volatile Printer[] printers = new Printer[0];

    private XLog() {
    }

    public static void init(LogConfiguration configuration, Printer... printers) {
        XLog.configuration = configuration;
        XLog.printers = printers;
    }

    public static void d(String msg) {
        println(Log.DEBUG, msg);
    }

    public static void i(String msg) {
        println(Log.INFO, msg);
    }

    public static void e(String msg) {
        println(Log.ERROR, msg);
    }

    /** Before init, or below the configured level, nothing is printed. */
    private static void println(int level, String msg) {
        LogConfiguration config = configuration;
        if (config == null || level < config.logLevel) return;
        for (Printer printer : printers) {
            printer.println(level, config.tag, msg);
        }
    }
}
