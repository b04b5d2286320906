/* Stand-in for the xlog logger (served only as an AAR, which cannot serve main code here): part of a small working replacement. */
package lie.assist.xlog.printer.file.backup;

/** A log file is never backed up: it grows for as long as its name is in use. */
public class NeverBackupStrategy {
}
