package com.esri.mcs.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The Items class.
 *
 */
@JsonSerialize(using=Items.class)
public class Items extends JsonSerializer<Items> implements Serializable{

    private static final long serialVersionUID = 0x1L;

    private final Folder folder;

    private final List<Item> items;

    /**
     * Jackson needs this to instantiate the serializer; the resulting instance holds no data.
     */
    protected Items() {
        this(null, null);
    }

    /**
     * Both arguments may be null; serialize writes JSON null for each.
     */
    public Items(final Folder folder, final List<Item> items) {
        this.folder = folder;
        this.items = items;
    }

    /**
     * Returns the folder.
     *
     * @return the folder.
     */
    public Folder getFolder() {
        return folder;
    }

    /**
     * Returns the list of items for the folder.
     *
     * @return the items
     */
    public List<Item> getItems() {
        return items;
    }

    /**
     * Returns <code>true</code> if this list contains the specified element.
     * More formally, returns <code>true</code> if and only if this list contains
     * at least one element e such that (o==null ? e==null : o.equals(e)).
     *
     * @param   o element whose presence in this list is to be tested
     * @return  <code>true</code> if this list contains the specified element
     * @throws  ClassCastException if the type of the specified element
     *         is incompatible with this list (optional)
     * @throws  NullPointerException if the specified element is null and this
     *         list does not permit null elements (optional)
     */
    public boolean contains(final Item o) {
        return items.contains(o);
    }

    /**
     * Returns a string representation for the object.
     *
     * @return the string representation for the object.
     */
    @Override
    public String toString() {
        return "[Folder:"+folder+" Items:"+items+"]";
    }

    /**
     * Returns the hash code value for the object.
     *
     * @return the hash code value for the object.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result	+ ((folder == null) ? 0 : folder.hashCode());
        // Uses Item.customHashCode, so list order and each item's upload date and size affect the
        // hash, not only the ids.
        if(items != null && !items.isEmpty()){
            for(Item item : items){
                result = prime * result	+ ((item == null) ? 0 : item.customHashCode());
            }
        }
        return result;
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param   obj   the reference object with which to compare.
     * @return  <code>true</code> if this object is the same as the obj argument; <code>false</code> otherwise.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()){
            return false;
        }
        final Items other = (Items) obj;
        if (folder == null) {
            if (other.folder != null){
                return false;
            }
        } else if (!folder.equals(other.folder)){
            return false;
        }
        if (items == null) {
            if (other.items != null){
                return false;
            }
        } else if (!items.equals(other.items)){
            return false;
        }
        return true;
    }

    /**
     * Data comes from lItems, not this. username is the folder's parent name and currentFolder is
     * the folder itself; without a folder, both are written as null.
     */
    @Override
    public void serialize(final Items lItems,
                    final JsonGenerator jgen,
    final SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        // Each key is written just before its value, so the key and value calls must stay paired
        // and in order.
        JsonSerializer<Object> keySerializer = provider.getKeySerializer();
        if (lItems.folder != null){
            if (lItems.folder.getParentFolder() != null && lItems.folder.getParentFolder().getName() != null) {
                keySerializer.serialize("username", jgen, provider);
                provider.findValueSerializer(String.class).serialize(lItems.folder.getParentFolder().getName(), jgen, provider);
            } else {
                keySerializer.serialize("username", jgen, provider);
                provider.getNullValueSerializer().serialize(null, jgen, provider);
            }
            keySerializer.serialize("currentFolder", jgen, provider);
            provider.findValueSerializer(Folder.class).serialize(lItems.folder, jgen, provider);
        } else {
            keySerializer.serialize("username", jgen, provider);
            provider.getNullValueSerializer().serialize(null, jgen, provider);
            keySerializer.serialize("currentFolder", jgen, provider);
            provider.getNullValueSerializer().serialize(null, jgen, provider);
        }
        keySerializer.serialize("items", jgen, provider);
        // An empty list is written as null rather than [].
        if (lItems.items != null && !lItems.items.isEmpty()) {
            provider.findValueSerializer(List.class).serialize(lItems.items, jgen, provider);
        } else {
            provider.getNullValueSerializer().serialize(null, jgen, provider);
        }
        jgen.writeEndObject();
    }

}
