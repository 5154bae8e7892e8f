// Example server object extension for the SOE packager (part 006): the README packs it into a jar with a
// property page under resources/, then runs SOEPackager on that jar. Not part of the product.
package example.soe;

import com.esri.arcgis.interop.extn.ArcGISExtension;
import com.esri.arcgis.interop.extn.ServerObjectExtProperties;

@ArcGISExtension
@ServerObjectExtProperties(displayName = "Hello SOE", description = "Says hello",
        properties = {"greeting=hello", "maxCount=10"})
public class HelloSoe {

    public String hello(String name) {
        return "hello " + name;
    }
}
