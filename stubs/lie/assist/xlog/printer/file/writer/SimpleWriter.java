/* Stand-in for the xlog logger (served only as an AAR, which cannot serve main code here): part of a small working replacement. */
package lie.assist.xlog.printer.file.writer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Appends lines to one open file; a file it creates is first handed to onNewFileCreated. */
public class SimpleWriter {
    private File file;
    private BufferedWriter writer;

    public boolean open(File file) {
        close();
        boolean isNew = !file.exists();
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            writer = new BufferedWriter(new FileWriter(file, true));
        } catch (IOException e) {
            writer = null;
            return false;
        }
        this.file = file;
        if (isNew) onNewFileCreated(file);
        return true;
    }

    public File getOpenedFile() {
        return writer == null ? null : file;
    }

    protected void onNewFileCreated(File file) {
    }

    public void appendLog(String log) {
        if (writer == null) return;
        try {
            writer.write(log);
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
            close();
        }
    }

    public void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
        }
        writer = null;
        file = null;
    }
}
