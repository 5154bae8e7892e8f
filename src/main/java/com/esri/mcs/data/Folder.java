/*
 * Holds a folder's parent, name and label, and doubles as the Jackson serializer that the
 * annotation on the class points back to. Identity looks only one level up: equals and hashCode
 * use the parent's name, never the parent object or that parent's own parent. Sorting and JSON
 * output ignore the parent entirely.
 */
package com.esri.mcs.data;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A folder: a root folder has no parent; a folder of a root has the root as parent. Equal by its
 * name and its parent's name, ordered by name. In JSON it is {"name": ..., "label": ...}.
 */
@JsonSerialize(using = Folder.class)
public class Folder extends JsonSerializer<Folder> implements Serializable, Comparable<Folder> {

    private static final long serialVersionUID = 1L;

    private final Folder parentFolder;

    private final String name;

    private final String label;

    /**
     * Jackson needs this to instantiate the serializer; the resulting instance holds no data.
     */
    protected Folder() {
        this(null, null, null);
    }

    public Folder(final Folder parentFolder, final String name, final String label) {
        this.parentFolder = parentFolder;
        this.name = name;
        this.label = label;
    }

    public Folder getParentFolder() {
        return parentFolder;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        // Shows one level of path only: a folder "b" under "a" prints "a/b", even if "a" itself
        // has a parent.
        return (parentFolder != null ? parentFolder.getName() + "/" : "") + name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        // A null name or a missing parent adds 0, and the parent's name is hashed rather than the
        // parent itself, so the hash agrees with equals.
        result = prime * result + ((parentFolder == null || parentFolder.name == null) ? 0 : parentFolder.name.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final Folder other = (Folder) obj;
        // Parents are compared by name only, so two folders whose parents differ in label or
        // ancestry still count as equal.
        String parentName = parentFolder == null ? null : parentFolder.name;
        String otherParentName = other.parentFolder == null ? null : other.parentFolder.name;
        return (name == null ? other.name == null : name.equals(other.name))
                && (parentName == null ? otherParentName == null : parentName.equals(otherParentName));
    }

    @Override
    public int compareTo(final Folder o) {
        // String.valueOf lets a null name sort as the text "null"; same-named folders under
        // different parents compare as 0 even though they are not equal.
        return String.valueOf(name).compareTo(String.valueOf(o.name));
    }

    @Override
    public void serialize(final Folder folder, final JsonGenerator jgen, final SerializerProvider provider)
            throws IOException, JsonProcessingException {
        // Reads from the folder argument, not this, because the instance Jackson uses is the empty
        // one; the parent is never written.
        jgen.writeStartObject();
        JsonSerializer<Object> keySerializer = provider.getKeySerializer();
        JsonSerializer<Object> valueSerializer = provider.findValueSerializer(String.class);
        keySerializer.serialize("name", jgen, provider);
        valueSerializer.serialize(folder.name, jgen, provider);
        keySerializer.serialize("label", jgen, provider);
        valueSerializer.serialize(folder.label, jgen, provider);
        jgen.writeEndObject();
    }
}
