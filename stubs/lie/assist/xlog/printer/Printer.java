/* Stand-in for the xlog logger (served only as an AAR, which cannot serve main code here): part of a small working replacement. */
package lie.assist.xlog.printer;

public interface Printer {
    void println(int logLevel, String tag, String msg);
}
