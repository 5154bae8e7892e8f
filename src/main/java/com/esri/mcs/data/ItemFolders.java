/*
 * Holds the Items lists of several folders and serves as its own Jackson serializer, so the
 * annotated class writes itself as {"itemFolders": [...]}. Equality and hash depend only on the
 * list's contents. A null or empty list is written as {"itemFolders": null}.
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

/**
 * The items of several folders, one Items per folder. In JSON it is {"itemFolders": [Items...]},
 * with null for no folders.
 */
@JsonSerialize(using = ItemFolders.class)
public class ItemFolders extends JsonSerializer<ItemFolders> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Items> itemFolders;

    public ItemFolders() {
        // With no folders, the list is null, so the JSON value is null and the hash is 0.
        this(null);
    }

    public ItemFolders(final List<Items> itemFolders) {
        // The list is kept by reference. Later changes to the caller's list show up in the hash,
        // in equals and in the JSON.
        this.itemFolders = itemFolders;
    }

    public List<Items> getItemFolders() {
        return itemFolders;
    }

    @Override
    public String toString() {
        return String.valueOf(itemFolders);
    }

    /**
     * Built from each Items hash, so it changes when an item is added, removed or uploaded again.
     */
    @Override
    public int hashCode() {
        return itemFolders == null ? 0 : itemFolders.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final ItemFolders other = (ItemFolders) obj;
        // Equal when both lists are null or when they are element-wise equal in order.
        return itemFolders == null ? other.itemFolders == null : itemFolders.equals(other.itemFolders);
    }

    @Override
    public void serialize(final ItemFolders value, final JsonGenerator jgen, final SerializerProvider provider)
            throws IOException, JsonProcessingException {
        jgen.writeStartObject();
        // The field name goes through the provider's key serializer before the value is written.
        provider.getKeySerializer().serialize("itemFolders", jgen, provider);
        // An empty list is written as null, just as a null list is.
        if (value.itemFolders != null && !value.itemFolders.isEmpty()) {
            // The provider's List serializer writes the array, and each Items element goes through
            // the serializer the provider finds for it.
            provider.findValueSerializer(List.class).serialize(value.itemFolders, jgen, provider);
        } else {
            provider.getNullValueSerializer().serialize(null, jgen, provider);
        }
        jgen.writeEndObject();
    }
}
