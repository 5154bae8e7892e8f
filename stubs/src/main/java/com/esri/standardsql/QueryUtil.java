// Stand-in for the standard-SQL expression library (not in the repo) whose plug-ins part 030 holds.
package com.esri.standardsql;

import com.esri.standardsql.query.QueryNode;
import com.esri.standardsql.util.StandardSqlRuntimeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Types;

public final class QueryUtil {

    private QueryUtil() {
    }

    public static boolean isTemporal(Integer datatype) {
        return datatype != null && (datatype == Types.DATE || datatype == Types.TIME || datatype == Types.TIMESTAMP);
    }

    public static boolean isNumeric(Integer datatype) {
        return datatype != null && (datatype == Types.INTEGER || datatype == Types.BIGINT || datatype == Types.SMALLINT
                || datatype == Types.DOUBLE || datatype == Types.FLOAT || datatype == Types.REAL
                || datatype == Types.DECIMAL || datatype == Types.NUMERIC);
    }

    /**
     * Calls visitor.visit(X) for the node's class X (or its nearest superclass that has one); a node type
     * without its own visit gives null.
     */
    public static Object dispatch(Object visitor, QueryNode node) {
        if (node == null) {
            return null;
        }
        for (Class<?> c = node.getClass(); c != QueryNode.class && c != Object.class; c = c.getSuperclass()) {
            Method m;
            try {
                m = visitor.getClass().getMethod("visit", c);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                return m.invoke(visitor, node);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new StandardSqlRuntimeException(StandardSqlErrorCodes.GENERAL_ERROR);
            } catch (IllegalAccessException e) {
                throw new StandardSqlRuntimeException(StandardSqlErrorCodes.GENERAL_ERROR);
            }
        }
        return null;
    }
}
