/* Stand-in for the xlog logger (served only as an AAR, which cannot serve main code here): part of a small working replacement. */
package lie.assist.xlog.printer.file;

import java.io.File;

import lie.assist.xlog.flattener.ClassicFlattener;
import lie.assist.xlog.printer.Printer;
import lie.assist.xlog.printer.file.backup.NeverBackupStrategy;
import lie.assist.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import lie.assist.xlog.printer.file.naming.DateFileNameGenerator;
import lie.assist.xlog.printer.file.writer.SimpleWriter;

/**
 * Writes each log as a line to the file of the name the generator gives, in one folder. When a new
 * file is opened, the files that the clean strategy names are removed from the folder.
 */
public class FilePrinter implements Printer {
    private final Builder builder;

    private FilePrinter(Builder builder) {
        this.builder = builder;
    }

    @Override
    public synchronized void println(int logLevel, String tag, String msg) {
        long now = System.currentTimeMillis();
        File file = new File(builder.folderPath, builder.fileNameGenerator.generateFileName(logLevel, now));
        if (!file.equals(builder.writer.getOpenedFile())) {
            clean();
            if (!builder.writer.open(file)) return;
        }
        builder.writer.appendLog(builder.flattener.flatten(now, logLevel, tag, msg));
    }

    private void clean() {
        File[] files = new File(builder.folderPath).listFiles();
        if (files == null || builder.cleanStrategy == null) return;
        for (File old : files) {
            if (builder.cleanStrategy.shouldClean(old)) old.delete();
        }
    }

    public static class Builder {
        private final String folderPath;
        private DateFileNameGenerator fileNameGenerator = new DateFileNameGenerator();
        private FileLastModifiedCleanStrategy cleanStrategy;
        private ClassicFlattener flattener = new ClassicFlattener();
        private SimpleWriter writer = new SimpleWriter();

        public Builder(String folderPath) {
            this.folderPath = folderPath;
        }

        public Builder fileNameGenerator(DateFileNameGenerator fileNameGenerator) {
            this.fileNameGenerator = fileNameGenerator;
            return this;
        }

        public Builder backupStrategy(NeverBackupStrategy backupStrategy) {
            return this;
        }

        public Builder cleanStrategy(FileLastModifiedCleanStrategy cleanStrategy) {
            this.cleanStrategy = cleanStrategy;
            return this;
        }

        public Builder flattener(ClassicFlattener flattener) {
            this.flattener = flattener;
            return this;
        }

        public Builder writer(SimpleWriter writer) {
            this.writer = writer;
            return this;
        }

        public FilePrinter build() {
            return new FilePrinter(this);
        }
    }
}
