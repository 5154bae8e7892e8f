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
 * The Folders class.
 *
 */
@JsonSerialize(using=Folders.class)
public class Folders extends JsonSerializer<Folders> implements Serializable {

    private static final long serialVersionUID = 0x1L;

    private final Folder parentFolder;

    private final List<Folder> folders;

    private Boolean status = null;

    /**
     * The no-arg form leaves both fields null. It only gives Jackson an instance to act as the
     * serializer named in the annotation, and the null checks in serialize allow for it.
     */
    protected Folders() {
        this.parentFolder = null;
        this.folders = null;
    }

    /**
     * Constructs an instance of the Folders with the specified parent folder and folder.
     *
     * @param parentFolder - the parent folder.
     * @param folders - the folder list.
     */
    public Folders(final Folder parentFolder, final List<Folder> folders) {
        // A null parent is refused, but the folder list may be null.
        if (parentFolder != null) {
            this.parentFolder = parentFolder;
        } else {
            throw new IllegalArgumentException("Parent Folder cannot be null.");
        }
        this.folders = folders;
    }

    /**
     * Returns the parent folder.
     *
     * @return the parentFolder
     */
    public Folder getParentFolder() {
        return parentFolder;
    }

    /**
     * Returns the list of folders for the parent folder.
     *
     * @return the folders
     */
    public List<Folder> getFolders() {
        return folders;
    }

    /**
     * This is null for plain listings; setting it switches the JSON to the status shape.
     */
    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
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
    public boolean contains(final Folder o) {
        return folders != null && folders.contains(o);
    }

    /**
     * Returns a string representation for the object.
     *
     * @return the string representation for the object.
     */
    @Override
    public String toString() {
        return "[Parent Folder:"+parentFolder+" Folders:"+folders+"]";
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
        // Uses the same two fields as equals, each null-tolerant; status is left out of both.
        result = prime * result + ((parentFolder == null) ? 0 : parentFolder.hashCode());
        result = prime * result + ((folders == null) ? 0 : folders.hashCode());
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Folders other = (Folders) obj;
        if (parentFolder == null) {
            if (other.parentFolder != null) {
                return false;
            }
        } else if (!parentFolder.equals(other.parentFolder)) {
            return false;
        }
        if (folders == null) {
            if (other.folders != null) {
                return false;
            }
        } else if (!folders.equals(other.folders)) {
            return false;
        }
        return true;
    }

    /**
     * This object acts only as the serializer; all data comes from lFolders, not from this. A
     * non-null status selects the short shape {"success", "folder"}; otherwise the listing shape
     * {"username", "currentFolder", "folders"} is written.
     */
    @Override
    public void serialize(final Folders lFolders,
                    final JsonGenerator jgen,
    final SerializerProvider provider) throws IOException, JsonProcessingException {
        if (lFolders.status != null) {
            jgen.writeStartObject();
            // Each key goes through the key serializer just before its value, so the two calls
            // must stay paired and in this order.
            JsonSerializer<Object> keySerializer = provider.getKeySerializer();
            keySerializer.serialize("success", jgen, provider);
            provider.findValueSerializer(Boolean.class).serialize(lFolders.status, jgen, provider);
            keySerializer.serialize("folder", jgen, provider);
            if (lFolders.parentFolder != null) {
                provider.findValueSerializer(Folder.class).serialize(lFolders.parentFolder, jgen, provider);
            } else {
                provider.getNullValueSerializer().serialize(null, jgen, provider);
            }
            jgen.writeEndObject();
        } else {
            jgen.writeStartObject();
            JsonSerializer<Object> keySerializer = provider.getKeySerializer();
            // username is the parent folder's name, written as null when it has none.
            if (lFolders.parentFolder != null && lFolders.parentFolder.getName() != null) {
                keySerializer.serialize("username", jgen, provider);
                provider.findValueSerializer(String.class).serialize(lFolders.parentFolder.getName(), jgen, provider);
            } else {
                keySerializer.serialize("username", jgen, provider);
                provider.getNullValueSerializer().serialize(null, jgen, provider);
            }
            keySerializer.serialize("currentFolder", jgen, provider);
            // currentFolder is always null in the listing shape.
            provider.getNullValueSerializer().serialize(null, jgen, provider);
            keySerializer.serialize("folders", jgen, provider);
            // An empty list is written as null rather than [].
            if (lFolders.folders != null && !lFolders.folders.isEmpty()) {
                provider.findValueSerializer(List.class).serialize(lFolders.folders, jgen, provider);
            } else {
                provider.getNullValueSerializer().serialize(null, jgen, provider);
            }
            jgen.writeEndObject();
        }
    }


}
