/*
 * Exercises three parts of the SOAP runtime on their own: a bean round trip through XML
 * serialization, the reply version check on a message context, and an HTTP send that is expected
 * to fail while a class is being initialized.
 */
package com.esri.arcgisws.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgisws.runtime.handlers.VersionHandler;
import com.esri.arcgisws.runtime.message.SoapMessageContext;
import com.esri.arcgisws.runtime.transport.http.HttpClientConnectionChannelImpl;
import com.esri.arcgisws.runtime.util.WSUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SoapRuntimeTest {

    /**
     * A plain bean with one string property and one int property; deSerialize is given the class,
     * so it rebuilds the bean through these setters by type.
     */
    public static class Bean {
        private String name;
        private int count;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
    }

    @Test
    void requestBeanTravelsAsSoapXmlAndBack() throws Exception {
        Bean b = new Bean();
        // The '<' must be escaped in XML, so the value coming back unchanged shows that
        // serialization and deserialization handle markup characters in both directions.
        b.setName("a<b");
        b.setCount(3);
        String xml = WSUtil.serialize(b, true, false, true, true);
        Bean back = (Bean) WSUtil.deSerialize(xml, Bean.class, true);
        assertEquals("a<b", back.getName());
        assertEquals(3, back.getCount());
    }

    @Test
    void replyOfTheAskedVersionPassesTheVersionCheck() {
        Map<String, Object> in = new HashMap<String, Object>();
        in.put("version", "10.8");
        // The incoming map asks for version 10.8, and the response set below carries the same
        // value in the Envelope's version attribute.
        SoapMessageContext ctx = new SoapMessageContext("<x/>", false, new HashMap<String, Object>(), in);
        ctx.setResponseMessage("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Envelope version=\"10.8\"/>");
        // A true result means the handler accepts the reply and lets it continue.
        assertTrue(new VersionHandler().handleMessage(ctx));
    }

    /** The HTTP send stops where README says: the request entity's string table is blank. */
    @Test
    void httpSendStopsAtBlankStringTable() {
        Map<String, Object> props = new HashMap<String, Object>();
        // A target URL is required, but the send is expected to fail before it connects.
        props.put("url", "http://localhost:1/soap");
        SoapMessageContext ctx = new SoapMessageContext("<x/>", true, props, null);
        Throwable t = assertThrows(Throwable.class, () -> new HttpClientConnectionChannelImpl().sendRequest(ctx));
        // Both error types are accepted because Java throws ExceptionInInitializerError only on
        // the first failed initialization of a class; any later use of that class in the same JVM
        // throws NoClassDefFoundError.
        assertTrue(t instanceof ExceptionInInitializerError || t instanceof NoClassDefFoundError, t.toString());
    }
}
