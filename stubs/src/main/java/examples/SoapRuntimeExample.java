// Example (not a stand-in): a client's part for the SOAP runtime (018). Serialises a request bean to SOAP XML,
// sends it through the HTTP channel to the endpoint of the setting soap.url, then loads the base proxy class
// WebServiceProxyImpl (its static setup reads the blank string table; the example gives it 3 seconds).
package examples;

import com.esri.arcgisws.runtime.message.SoapMessageContext;
import com.esri.arcgisws.runtime.transport.http.HttpClientConnectionChannelImpl;
import com.esri.arcgisws.runtime.util.WSUtil;

import java.util.HashMap;
import java.util.Map;

public class SoapRuntimeExample {

    /** A request bean as generated SOAP bindings hold them. */
    public static class GetVersion {
        private String service = "MapServer";

        public String getService() {
            return service;
        }

        public void setService(String service) {
            this.service = service;
        }
    }

    public static void main(String[] args) throws Exception {
        String request = WSUtil.serialize(new GetVersion(), false, false, true, true);
        System.out.println("request: " + request);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("url", System.getProperty("soap.url", "http://localhost:8399/soap"));
        try {
            HttpClientConnectionChannelImpl channel = new HttpClientConnectionChannelImpl();
            SoapMessageContext ctx = new SoapMessageContext(request, true, props, null);
            channel.sendRequest(ctx);
            System.out.println("response: " + ctx.getResponseMessage());
        } catch (Throwable t) {
            System.out.println("HTTP channel stops: " + t + (t.getCause() != null ? " caused by " + t.getCause() : ""));
        }
        Thread load = new Thread(() -> {
            try {
                Class.forName("com.esri.arcgisws.runtime.WebServiceProxyImpl");
                System.out.println("WebServiceProxyImpl loaded");
            } catch (Throwable t) {
                System.out.println("WebServiceProxyImpl stops: " + t);
            }
        });
        load.setDaemon(true);
        load.start();
        load.join(3000);
        if (load.isAlive()) {
            System.out.println("WebServiceProxyImpl stops: its static setup does not return (blank string table)");
        }
    }
}
