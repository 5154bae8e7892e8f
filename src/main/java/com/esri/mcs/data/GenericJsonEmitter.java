/*
 * Collects string key/value pairs in insertion order and acts as its own Jackson serializer,
 * writing them as one flat JSON object. Callers fill the public properties map through addProperty
 * or directly, and serializing requires that map to be non-empty.
 */
package com.esri.mcs.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The Generic Json Emitter class.
 *
 */
@JsonSerialize(using=GenericJsonEmitter.class)
public class GenericJsonEmitter extends JsonSerializer<Object> implements Serializable{

	private static final long serialVersionUID = 0x1L;

	/**
     * This holds properties of any kind.
     */
    public Map<String, String> properties= new LinkedHashMap<String, String>();

    public void addProperty(final String strKey, final String strValue){
		// A repeated key overwrites the earlier value but keeps the position it first had in the
		// LinkedHashMap.
		properties.put(strKey, strValue);
	}

    public void removeProperty(final String strKey){
		properties.remove(strKey);
	}

    public void clearProperty(){
		properties.clear();
	}

    public void isEmpty(){
		properties.isEmpty();
	}

    public void size(){
		properties.size();
	}

    @Override
    public String toString(){
		return properties.toString();
	}

    @Override
    public void serialize(final Object value,
                    final JsonGenerator jgen,
    final SerializerProvider provider) throws IOException, JsonProcessingException {
        // Only GenericJsonEmitter instances are accepted; any other value, including null, raises
        // IllegalArgumentException and nothing is written.
        if(value != null && value instanceof GenericJsonEmitter){
            GenericJsonEmitter generic = (GenericJsonEmitter)value;
            if(generic.properties != null &&
            !generic.properties.isEmpty()){
                jgen.writeStartObject();
                JsonSerializer<Object> keySerializer = provider.getKeySerializer();
                // One String serializer is looked up once and reused for every entry value.
                JsonSerializer<Object> valueSerializer = provider.findValueSerializer(String.class);
                for(Map.Entry<String, String> entry : generic.properties.entrySet()){
                    if(entry != null){
                        // Entries with a null key are skipped, so no value is written without a
                        // field name; a null value is still passed to the serializer.
                        if(entry.getKey() != null){
                            keySerializer.serialize(entry.getKey(), jgen, provider);
                            valueSerializer.serialize((entry.getValue() == null)?null:entry.getValue().toString(),
                                            jgen, provider);
                        }
                    }
                }
                jgen.writeEndObject();
            }else{
                // An empty map is rejected rather than written as an empty object, so at least one
                // property must be added before serializing.
                throw new IllegalArgumentException("Unable to generate the Json, properties cannot be null or empty " +
                                "in GenericJsonEmitter.");
            }
        }else{
          throw new IllegalArgumentException("Unable to generate the Json, the object is not of type " +
                                "GenericJsonEmitter.");
        }
    }
}
