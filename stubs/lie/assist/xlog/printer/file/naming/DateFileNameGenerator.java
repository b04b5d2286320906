/* Stand-in for the xlog logger (served only as an AAR, which cannot serve main code here): part of a small working replacement. */
package lie.assist.xlog.printer.file.naming;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One log file a day, named by its date (yyyy-MM-dd). */
public class DateFileNameGenerator {
    public String generateFileName(int logLevel, long timestamp) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timestamp));
    }
}
