// Stand-in helper of the GIS engine: the simple where clauses the engine stand-in understands ("1=1" or
// "FIELD op value" joined by AND; op = <> > < >= <= LIKE), for stored records other than map layers
// (platform code not in this repository).
package com.esri.arcgis.discovery.util.engine;

import org.json.JSONObject;

final class Where {
    private Where() {}
    private static final java.util.regex.Pattern CLAUSE = java.util.regex.Pattern.compile("(?i)^\\s*(\\w+)\\s*(<>|>=|<=|=|>|<|LIKE)\\s*(.+?)\\s*$");

    static boolean matches(JSONObject attrs, String where) {
        if (where == null || where.trim().isEmpty() || where.trim().equals("1=1")) return true;
        for (String clause : where.split("(?i)\\s+AND\\s+")) {
            java.util.regex.Matcher m = CLAUSE.matcher(clause);
            if (!m.matches()) throw new IllegalArgumentException("Invalid where clause: " + clause);
            Object v = attrs.opt(m.group(1));
            String lit = m.group(3), op = m.group(2).toUpperCase();
            boolean quoted = lit.startsWith("'") && lit.endsWith("'");
            if (quoted) lit = lit.substring(1, lit.length() - 1).replace("''", "'");
            if (v == null) return false;
            if (op.equals("LIKE")) { if (!String.valueOf(v).toLowerCase().matches(lit.toLowerCase().replace(".", "\\.").replace("%", ".*").replace("_", "."))) return false; continue; }
            int cmp = !quoted && v instanceof Number ? Double.compare(((Number) v).doubleValue(), Double.parseDouble(lit)) : String.valueOf(v).compareTo(lit);
            boolean ok = op.equals("=") ? cmp == 0 : op.equals("<>") ? cmp != 0 : op.equals(">") ? cmp > 0 : op.equals("<") ? cmp < 0 : op.equals(">=") ? cmp >= 0 : cmp <= 0;
            if (!ok) return false;
        }
        return true;
    }
}
