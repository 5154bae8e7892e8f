// Stand-in for the GIS engine SDK's annotation that describes a server object extension (engine runtime jar,
// not served). Holds the members the SOE packager (part 006) reads by reflection.
package com.esri.arcgis.interop.extn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServerObjectExtProperties {
    String displayName() default "";

    String description() default "";

    /** Extension properties as "name=value". */
    String[] properties() default {};

    String[] defaultSOAPCapabilities() default {};

    String[] allSOAPCapabilities() default {};

    /** MapService or ImageService. */
    String servicetype() default "MapService";

    boolean interceptor() default false;
}
