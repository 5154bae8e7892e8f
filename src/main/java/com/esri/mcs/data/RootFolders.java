/*
 * Wraps a non-empty list of root folders and acts as its own Jackson serializer, so a RootFolders
 * value is written as an object with a single "folders" field holding the list, or null. Equality
 * and hash code depend only on that list.
 */
package com.esri.mcs.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(using = RootFolders.class)
public class RootFolders extends JsonSerializer<RootFolders> implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private final List<RootFolder> rootFolders;

    /**
     * Leaves the list null. This is the no-arg instance Jackson creates to act as the serializer
     * named in the annotation, which is why the other members guard against a null list.
     */
    protected RootFolders() {
        rootFolders = null;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through this object.
     */
    public RootFolders(List<RootFolder> rootFolders) {
        if (rootFolders == null || rootFolders.isEmpty()) {
            throw new IllegalArgumentException("Root folders cannot be null or empty list.");
        }
        this.rootFolders = rootFolders;
    }

    public List<RootFolder> getRootFolders() {
        return rootFolders;
    }

    public boolean contains(RootFolder o) {
        return rootFolders != null ? rootFolders.contains(o) : false;
    }
    
    @Override
    public String toString() {
        return rootFolders != null ? rootFolders.toString() : "[]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((rootFolders == null) ? 0 : rootFolders.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RootFolders other = (RootFolders) obj;
        if (rootFolders == null) {
            if (other.rootFolders != null)
                return false;
        } else if (!rootFolders.equals(other.rootFolders))
            return false;
        return true;
    }

    /**
     * Writes {"folders": [...]} using the provider's list serializer. The null branch only applies
     * to a no-arg instance, since the public constructor rejects empty lists.
     */
    @Override
    public void serialize(RootFolders value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {

        // For individual POJO we need to begin object/array before serialization and need to end after serialization.
        jgen.writeStartObject();
        
        // Serialize header
        JsonSerializer<java.lang.Object> keySerializer = provider.getKeySerializer();
        keySerializer.serialize("folders", jgen, provider);
        if (value.rootFolders != null && !value.rootFolders.isEmpty()) {
            provider.findValueSerializer(List.class).serialize(value.rootFolders, jgen, provider);            
        } else {
            provider.getNullValueSerializer().serialize(null, jgen, provider);
        }
        jgen.writeEndObject();
    }
    
}
