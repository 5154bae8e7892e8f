// Stand-in for the installer host's proxy handed to CustomCodeAction.install (com.zerog.ia.api.pub, not
// served). Holds the installer variables in a map; the host example creates it with its variables.
package com.zerog.ia.api.pub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy implements IAProxy {

    private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");

    private final Map<String, Object> variables = new LinkedHashMap<>();

    /** Variables by name, with or without the surrounding $. */
    public Map<String, Object> getVariables() {
        return variables;
    }

    @Override
    public String substitute(String text) {
        Matcher m = VARIABLE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object v = variables.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public void setVariable(String name, Object value) {
        variables.put(name.replace("$", ""), value);
    }

    @Override
    public Object getService(Class<?> service) {
        if (service == CustomError.class) {
            return new CustomError() {
                private final StringBuilder errors = new StringBuilder();
                private String description = "";

                public void appendError(String error, int level) {
                    errors.append("[").append(level).append("] ").append(error).append('\n');
                }

                public void setLogDescription(String desc) {
                    description = desc;
                }

                public void log() {
                    System.err.print("Installer error log: " + description + "\n" + errors);
                }
            };
        }
        return null;
    }
}
