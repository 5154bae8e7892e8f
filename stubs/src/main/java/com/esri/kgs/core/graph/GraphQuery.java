// Part of the graph engine stand-in (com.esri.kgs, platform code not in this repository): a small openCypher subset run
// on a GraphStore:  MATCH (a:Type {p: lit}) [-[r:Type]->(b:Type)] [WHERE a.p = lit [AND ...]] RETURN a, a.p, r [LIMIT n]
// (comparisons =, <>, <, >, <=, >=, CONTAINS; literals 'text', "text", numbers, true, false).
package com.esri.kgs.core.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphQuery {
    /**
     * String literals here are plain quoted text with no escape sequences, so a string that
     * openCypher would accept with an escaped quote or backslash fails to match.
     */
    private static final String LIT = "'[^']*'|\"[^\"]*\"|-?\\d+(?:\\.\\d+)?|true|false";
    private static final String NODE = "\\(\\s*(\\w*)\\s*(?::\\s*(\\w+))?\\s*(\\{[^}]*\\})?\\s*\\)";
    private static final Pattern QUERY = Pattern.compile(
            "(?is)^\\s*MATCH\\s+(.+?)(?:\\s+WHERE\\s+(.+?))?\\s+RETURN\\s+(.+?)(?:\\s+LIMIT\\s+(\\d+))?\\s*;?\\s*$");
    private static final Pattern PATTERN = Pattern.compile("(?s)^" + NODE + "(?:\\s*(<)?-\\[\\s*(\\w*)\\s*(?::\\s*(\\w+))?\\s*(\\{[^}]*\\})?\\s*\\]-(>)?\\s*" + NODE + ")?$");
    private static final Pattern PAIR = Pattern.compile("(\\w+)\\s*:\\s*(" + LIT + ")");
    private static final Pattern COND = Pattern.compile("(?i)^(\\w+)\\.(\\w+)\\s*(=|<>|<=|>=|<|>|CONTAINS)\\s*(" + LIT + ")$");
    private static final Pattern ITEM = Pattern.compile("^(\\w+)(?:\\.(\\w+))?$");

    public final List<String> headerKeys = new ArrayList<>();
    public final List<JSONArray> rows = new ArrayList<>();

    private static final class Part { String var, type, category; Map<String, Object> props = new HashMap<>(); }

    /** Runs {@code cypher} on {@code g}; throws IllegalArgumentException for what the subset does not take. */
    public GraphQuery(GraphStore g, String cypher) {
        Matcher m = QUERY.matcher(cypher == null ? "" : cypher);
        if (!m.matches()) throw new IllegalArgumentException("Unsupported openCypher query: " + cypher);
        Matcher p = PATTERN.matcher(m.group(1).trim());
        if (!p.matches()) throw new IllegalArgumentException("Unsupported MATCH pattern: " + m.group(1));
        Part a = part(p.group(1), p.group(2), p.group(3), GraphStore.ENTITY, "a"), r = null, b = null;
        boolean reverse = p.group(4) != null, directed = reverse || p.group(8) != null;
        if (p.group(5) != null) {
            r = part(p.group(5), p.group(6), p.group(7), GraphStore.RELATIONSHIP, "r");
            b = part(p.group(9), p.group(10), p.group(11), GraphStore.ENTITY, "b");
        }
        List<String[]> conds = new ArrayList<>();
        if (m.group(2) != null)
            for (String c : m.group(2).trim().split("(?i)\\s+AND\\s+")) {
                Matcher cm = COND.matcher(c.trim());
                if (!cm.matches()) throw new IllegalArgumentException("Unsupported WHERE condition: " + c);
                conds.add(new String[] { cm.group(1), cm.group(2), cm.group(3).toUpperCase(), cm.group(4) });
            }
        List<Matcher> items = new ArrayList<>();
        for (String it : m.group(3).split(",")) {
            Matcher im = ITEM.matcher(it.trim());
            if (!im.matches()) throw new IllegalArgumentException("Unsupported RETURN item: " + it);
            items.add(im);
            headerKeys.add(it.trim());
        }
        int limit = m.group(4) == null ? Integer.MAX_VALUE : Integer.parseInt(m.group(4));

        List<Map<String, JSONObject>> bindings = new ArrayList<>();
        if (r == null) {
            for (Object o : g.entities()) bind(bindings, new HashMap<>(), a, (JSONObject) o);
        } else {
            for (Object o : g.relationships()) {
                JSONObject rel = (JSONObject) o;
                JSONObject from = g.find(g.entities(), rel.getString("origin")), to = g.find(g.entities(), rel.getString("destination"));
                List<Map<String, JSONObject>> one = new ArrayList<>();
                Map<String, JSONObject> start = new HashMap<>();
                if (!matches(r, rel)) continue;
                start.put(r.var, rel);
                tryPair(one, start, a, b, reverse ? to : from, reverse ? from : to);
                if (!directed) tryPair(one, start, a, b, to, from);
                bindings.addAll(one);
            }
        }
        Map<String, String> categories = new HashMap<>();
        for (Part x : new Part[] { a, r, b }) if (x != null) categories.put(x.var, x.category);
        for (Map<String, JSONObject> row : bindings) {
            if (rows.size() >= limit) break;
            boolean ok = true;
            for (String[] c : conds) ok &= compare(prop(row, c[0], c[1]), c[2], literal(c[3]));
            if (!ok) continue;
            JSONArray out = new JSONArray();
            for (Matcher im : items) {
                if (!categories.containsKey(im.group(1))) throw new IllegalArgumentException("Unknown variable: " + im.group(1));
                JSONObject s = row.get(im.group(1));
                out.put(im.group(2) == null ? GraphStore.value(s, categories.get(im.group(1))) : prop(row, im.group(1), im.group(2)));
            }
            rows.add(out);
        }
    }

    private static Part part(String var, String type, String props, String category, String anon) {
        Part x = new Part();
        x.var = var.isEmpty() ? "_" + anon : var;
        x.type = type;
        x.category = category;
        if (props != null) {
            Matcher pm = PAIR.matcher(props);
            while (pm.find()) x.props.put(pm.group(1), literal(pm.group(2)));
        }
        return x;
    }

    private static void tryPair(List<Map<String, JSONObject>> out, Map<String, JSONObject> start, Part a, Part b, JSONObject x, JSONObject y) {
        if (x == null || y == null || !matches(a, x) || !matches(b, y)) return;
        Map<String, JSONObject> row = new HashMap<>(start);
        row.put(a.var, x);
        row.put(b.var, y);
        out.add(row);
    }

    private static void bind(List<Map<String, JSONObject>> out, Map<String, JSONObject> row, Part x, JSONObject s) {
        if (!matches(x, s)) return;
        row.put(x.var, s);
        out.add(row);
    }

    private static boolean matches(Part x, JSONObject s) {
        // Type names are matched ignoring case in this stub, whereas openCypher labels and
        // relationship types are case-sensitive.
        if (x.type != null && !x.type.equalsIgnoreCase(s.getString("typeName"))) return false;
        for (Map.Entry<String, Object> e : x.props.entrySet())
            if (!compare(s.getJSONObject("properties").opt(e.getKey()), "=", e.getValue())) return false;
        return true;
    }

    private static Object prop(Map<String, JSONObject> row, String var, String name) {
        JSONObject s = row.get(var);
        if (s == null) throw new IllegalArgumentException("Unknown variable: " + var);
        Object v = s.getJSONObject("properties").opt(name);
        return v == null ? JSONObject.NULL : v;
    }

    private static Object literal(String t) {
        if (t.startsWith("'") || t.startsWith("\"")) return t.substring(1, t.length() - 1);
        if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
        return t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
    }

    private static boolean compare(Object v, String op, Object lit) {
        if (v == null || v == JSONObject.NULL) return false;
        // CONTAINS lowercases both sides here, unlike openCypher, where CONTAINS is
        // case-sensitive.
        if (op.equals("CONTAINS")) return v.toString().toLowerCase().contains(lit.toString().toLowerCase());
        int c;
        // Apart from two numbers, values are compared by their text here, so true = 'true' and 5 =
        // '5' both hold. In openCypher, values of different types are never equal, and ordering
        // comparisons between them give null.
        if (v instanceof Number && lit instanceof Number) c = Double.compare(((Number) v).doubleValue(), ((Number) lit).doubleValue());
        else if (v instanceof Boolean || lit instanceof Boolean) c = v.toString().equals(lit.toString()) ? 0 : 1;
        else c = v.toString().compareTo(lit.toString());
        switch (op) {
            case "=": return c == 0;
            case "<>": return c != 0;
            case "<": return c < 0;
            case ">": return c > 0;
            case "<=": return c <= 0;
            default: return c >= 0;
        }
    }
}
