/* Stand-in for the xlog logger (served only as an AAR, which cannot serve main code here): part of a small working replacement. */
package lie.assist.xlog;

public final class LogConfiguration {
    final String tag;
    final int logLevel;

    private LogConfiguration(Builder builder) {
        tag = builder.tag;
        logLevel = builder.logLevel;
    }

    public static final class Builder {
        private String tag = "X-LOG";
        private int logLevel = Integer.MIN_VALUE;

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder logLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public LogConfiguration build() {
            return new LogConfiguration(this);
        }
    }
}
