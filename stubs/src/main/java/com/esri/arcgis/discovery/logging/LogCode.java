// Stand-in for the platform log-code contract (com.esri.arcgis.discovery.logging.LogCode, platform code not in this repository).
package com.esri.arcgis.discovery.logging;



public interface LogCode {
    int value();
    String message();
    String username();
    LogCode params(Object... params);

    /** A free-text debug message with code 0. */
    class DebugLogCode implements LogCode {
        private final String text;
        private Object[] params;
        public DebugLogCode(String text) { this.text = text; }
        public int value() { return 0; }
        public String message() { return params == null || params.length == 0 ? text : java.text.MessageFormat.format(text, params); }
        public String username() { return ""; }
        public LogCode params(Object... params) { this.params = params; return this; }
        public String toString() { return text; }
    }
}
