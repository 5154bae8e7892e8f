// Stand-in for the installer host's API (com.zerog.ia.api.pub, not served): the proxy a custom code action
// gets to read and set installer variables ($NAME$) and to ask for host services.
package com.zerog.ia.api.pub;

public interface IAProxy {

    /** Replaces every $NAME$ in text by the variable's value ("" when unset). */
    String substitute(String text);

    void setVariable(String name, Object value);

    Object getService(Class<?> service);
}
