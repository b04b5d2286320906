/* Stand-in for the xlog logger (served only as an AAR, which cannot serve main code here): part of a small working replacement. */
package lie.assist.xlog.printer.file.clean;

import java.io.File;

/** A log file last modified longer ago than the given age is to be removed. */
public class FileLastModifiedCleanStrategy {
    private final long maxTimeMillis;

    public FileLastModifiedCleanStrategy(long maxTimeMillis) {
        this.maxTimeMillis = maxTimeMillis;
    }

    public boolean shouldClean(File file) {
        return System.currentTimeMillis() - file.lastModified() > maxTimeMillis;
    }
}
