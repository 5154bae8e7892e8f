// Stand-in for the platform JUL logger base: resolves "NNNN$KEY[@user]" messages from its bundle (com.esri.arcgis.discovery.logging.jul.DiscoveryJulLogger, platform code not in this repository).
package com.esri.arcgis.discovery.logging.jul;



import java.util.ResourceBundle;
import java.util.logging.LogRecord;

public class DiscoveryJulLogger extends java.util.logging.Logger {
    protected static com.esri.arcgis.discovery.logging.Logger arcgisDiscoveryLogger;
    private final ResourceBundle bundle;

    public DiscoveryJulLogger(String name, String resourceBundleName, ResourceBundle bundle) {
        super(name, resourceBundleName);
        this.bundle = bundle;
        setParent(java.util.logging.Logger.getLogger(""));
    }

    @Override
    public void log(LogRecord record) {
        String msg = record.getMessage();
        if (msg != null && bundle != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(\\d+)\\$([A-Za-z0-9_]+)(@.*)?$").matcher(msg);
            if (m.matches() && bundle.containsKey(m.group(2))) {
                String text = bundle.getString(m.group(2));
                Object[] p = record.getParameters();
                try { text = p == null ? text : java.text.MessageFormat.format(text, p); } catch (IllegalArgumentException ignore) { }
                record.setMessage(m.group(1) + ": " + text);
                record.setParameters(null);
            }
        }
        super.log(record);
    }
}
