/*
 * Represents one stored content item: a fixed id, the folder it lives in, and its content,
 * thumbnail and info metadata; it also serves as its own Jackson serializer. Setting the folder
 * derives the root folder type and package type from the folder's parent through RootFolderInfo.
 * Equality and the standard hash use the id alone, while customHashCode also mixes in upload date
 * and size, and ordering follows the upload date. Serialization writes fixed fields, then copies
 * the info details map, turning an extent string into a two-by-two number array.
 */
package com.esri.mcs.data;

import com.esri.commons.web.data.util.WebUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The Item class.
 *
 */
@JsonSerialize(using=Item.class)
public class Item extends JsonSerializer<Item> implements Serializable, Comparable<Item>{

    private static final long serialVersionUID = 0x1L;

    /**
     * This is used as the default field value.
     */
	public static final String DEFAULT_FIELD_VALUE = "N/A";

    /**
     * Kind of package content; toString returns the description, which is the text serialize
     * writes as itemType.
     */
    public enum PackageType {
        FILE("File"),
        TEXT("Text");

        private String description = null;

        private PackageType(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    private final String id;

    private Folder folder = null;

    private String rootFolderType = null;

    /**
     * Stays FILE until setFolder derives a type from a folder that has a parent.
     */
    private PackageType packageType = PackageType.FILE;

    private String contentFileName = null;

    /**
     * This class neither opens nor closes the streams stored here; whoever sets them owns them.
     */
    private InputStream contentBinary = null;

    private String contentText = null;

    private Date packageUploadedDate = null;

    private Long packageSize = null;

    private File thumbnailFile = null;

    private InputStream thumbnailData = null;

    private URI thumbnailUri = null;

    /**
     * Keys here are copied as fields into the item's JSON by serialize; the value N/A is written
     * as null and the key extent is parsed into numbers.
     */
    private Map<String, String> itemInfoDetails = null;

    /**
     * Generates and returns the UUID of the MCS item.
     *
     * @return the UUID of the MCS item.
     */
	protected static final String generateUUID(){
	    // A random UUID is 36 characters with four hyphens, so removing them leaves a 32-character
	    // hex id.
	    String itemId = UUID.randomUUID().toString();
	    itemId = itemId.replaceAll("-", "");
	    return itemId;
	}

	/**
	 * Constructs an instance of the Item.
	 */
	public Item(){
		// Each no-argument instance gets a freshly generated id, and the final field keeps it
		// fixed for the object's life.
		id = generateUUID();
	}

	/**
     * Constructs an instance of the Item.
     *
     * @param id the item id.
     */
	public Item(final String id){
	    // Ids that WebUtil.isBlank reports as blank are rejected here, so equals and hashCode
	    // always compare a supplied id.
	    if(!WebUtil.isBlank(id)){
    		this.id = id;
	    }else{
	        throw new IllegalArgumentException("Item id cannot be null or empty string.");
	    }
	}

    /**
     * Returns the item id.
     *
     * @return id the item id.
     */
	public String getId() {
        return id;
    }

    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        // A null folder is ignored and the current folder is kept; a folder without a parent is
        // stored, but the earlier root folder type and package type stay as they were.
        if(folder != null){
            this.folder = folder;
            if(folder.getParentFolder() != null){
                // The parent's name is wrapped in a new RootFolder so RootFolderInfo can look up
                // both types for it.
                RootFolder rootFolder = new RootFolder(folder.getParentFolder().getName());
                this.rootFolderType = RootFolderInfo.getType(rootFolder);
                this.packageType = RootFolderInfo.getPackageType(rootFolder);
            }
        }
    }

    public String getRootFolderType() {
        return rootFolderType;
    }

    public PackageType getPackageType() {
        return packageType;
    }

    public String getContentFileName() {
        return contentFileName;
    }

    public void setContentFileName(String contentFileName) {
        this.contentFileName = contentFileName;
    }

    public InputStream getContentBinary() {
        return contentBinary;
    }

    public void setContentBinary(InputStream contentBinary) {
        this.contentBinary = contentBinary;
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public Date getPackageUploadedDate() {
        return packageUploadedDate;
    }

    public void setPackageUploadedDate(Date packageUploadedDate) {
        this.packageUploadedDate = packageUploadedDate;
    }

    public Long getPackageSize() {
        return packageSize;
    }

    public void setPackageSize(Long packageSize) {
        this.packageSize = packageSize;
    }

    public File getThumbnailFile() {
        return thumbnailFile;
    }

    public void setThumbnailFile(File thumbnailFile) {
        this.thumbnailFile = thumbnailFile;
    }

    public InputStream getThumbnailData() {
        return thumbnailData;
    }

    public void setThumbnailData(InputStream thumbnailData) {
        this.thumbnailData = thumbnailData;
    }

    public URI getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(URI thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    public Map<String, String> getItemInfoDetails() {
        return itemInfoDetails;
    }

    public void setItemInfoDetails(Map<String, String> itemInfoDetails) {
        this.itemInfoDetails = itemInfoDetails;
    }

    /**
     * Returns a string representation for the object.
     *
     * @return the string representation for the object.
     */
	@Override
	public String toString() {
	    return "[Id:"+id+"; Folder:"+folder+
                "; Root Folder Type(Description):"+rootFolderType+"; Package Type:"+packageType+
                "; Item Name(Content File Name):"+contentFileName+"; Content Text:"+contentText+
                "; Context Binary:"+contentBinary+
                "; Package Uploaded Date:"+packageUploadedDate+"; Package Size:"+packageSize+
                "; Thumbnail File Name:"+thumbnailFile+"; Thumbnail Data:"+thumbnailData+
                "; Thumbnail URI:"+thumbnailUri+"; Item Info XML :"+itemInfoDetails+"]";
	}

    /**
     * Unlike hashCode, this also covers upload date and size, so a list hash built from it changes
     * when an item's date or size changes even though its id, and therefore equals, stays the
     * same.
     */
    public int customHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((packageUploadedDate == null) ? 0 : packageUploadedDate.hashCode());
        result = prime * result + ((packageSize == null) ? 0 : packageSize.hashCode());
        return result;
    }

    @Override
    public int hashCode() {
        // Uses only id, matching equals, so two items with the same id hash alike whatever their
        // other fields.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Item other = (Item) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void serialize(final Item item,
                    final JsonGenerator jgen,
    final SerializerProvider provider)
    throws IOException, JsonGenerationException {
        jgen.writeStartObject();
        JsonSerializer<Object> keySerializer = provider.getKeySerializer();
        JsonSerializer<Object> valueSerializer = provider.findValueSerializer(String.class);
        // Fields id, item, type, owner, itemType and thumbnail are written every time, as null
        // when unset; uploaded appears only when a date exists.
        keySerializer.serialize("id", jgen, provider);
        valueSerializer.serialize(item.id, jgen, provider);
        keySerializer.serialize("item", jgen, provider);
        valueSerializer.serialize(item.contentFileName, jgen, provider);
        keySerializer.serialize("type", jgen, provider);
        valueSerializer.serialize(item.rootFolderType, jgen, provider);
        keySerializer.serialize("owner", jgen, provider);
        // Owner is the name of the folder's parent, the root folder, or null if the folder or its
        // parent is missing.
        valueSerializer.serialize((item.folder != null &&
                item.folder.getParentFolder() != null)?item.folder.getParentFolder().getName():null, jgen, provider);
        keySerializer.serialize("itemType", jgen, provider);
        valueSerializer.serialize((item.packageType == null)?null:item.packageType.toString(), jgen, provider);
        String strThumbnailURL = null;
        if(item.thumbnailUri != null){
            strThumbnailURL = item.thumbnailUri.toString();
            int index = -1;
            // The URI is cut to start at thumbnail/, so /app/rest/thumbnail/abc.png becomes
            // thumbnail/abc.png; a URI without that segment is written whole.
            if((index=strThumbnailURL.indexOf("thumbnail/")) > -1){
                strThumbnailURL = strThumbnailURL.substring(index);
            }
        }
        keySerializer.serialize("thumbnail", jgen, provider);
        valueSerializer.serialize(strThumbnailURL, jgen, provider);
        if (item.packageUploadedDate != null) {
            keySerializer.serialize("uploaded", jgen, provider);
            // The date is written as its millisecond epoch value in string form, not as a JSON
            // number.
            valueSerializer.serialize(String.valueOf(item.packageUploadedDate.getTime()), jgen, provider);
        }
        if(item.itemInfoDetails != null &&
                        !item.itemInfoDetails.isEmpty()){
            String key = null;
            for(Map.Entry<String, String> entry : item.itemInfoDetails.entrySet()){
                if(entry != null){
                    if(entry.getKey() != null){
                        key = entry.getKey();
                        keySerializer.serialize(key, jgen, provider);
                        if(key.equals("extent")){
                            if(entry.getValue() != null &&
                                    !entry.getValue().equals(Item.DEFAULT_FIELD_VALUE)){
                                try{
                                    String extent = entry.getValue();
                                    // An extent like [1.5,2.5],[3.5,4.5] gives min 1.5,2.5 from
                                    // the text between the first [ and the first ], and max
                                    // 3.5,4.5 from after the second [ up to the last ]; the split
                                    // limit of 2 leaves any extra comma inside the second number.
                                    String[] min = extent.substring(1, extent.indexOf("]")).split(",", 2);
                                    String[] max = extent.substring(extent.indexOf("[",1)+1, extent.lastIndexOf("]")).split(",", 2);
                                    // Written as [[minX,minY],[maxX,maxY]]; a missing bracket or
                                    // an unparsable number throws while the array is built, before
                                    // anything is written, and the catch writes null instead.
                                    provider.findValueSerializer(double[][].class).serialize(new double[][]{
                                            {Double.parseDouble(min[0]),Double.parseDouble(min[1])},
                                            {Double.parseDouble(max[0]),Double.parseDouble(max[1])}
                                    }, jgen, provider);
                                }catch(Exception e){
                                    valueSerializer.serialize(null, jgen, provider);
                                }
                            }else{
                                // A null or N/A extent is written as null so the key already
                                // emitted still gets a value.
                                valueSerializer.serialize(null, jgen, provider);
                            }
                        }else{
                            // Other keys are copied as strings, with N/A mapped to null.
                            valueSerializer.serialize((entry.getValue() != null &&
                                            !entry.getValue().equals(Item.DEFAULT_FIELD_VALUE))?entry.getValue().toString():null,
                                                            jgen, provider);
                        }
                    }
                }
            }
        }
        jgen.writeEndObject();
    }

    @Override
    public int compareTo(Item obj) {
        if (obj == this) {
            return 0;
        }
        // Orders by upload date, oldest first; items without a date come last.
        if(this.packageUploadedDate != null &&
                obj.packageUploadedDate != null){
            return this.packageUploadedDate.compareTo(obj.packageUploadedDate);
        }
        // Two different items with the same upload date, or with no dates, compare as 0 even
        // though equals is false, so a sorted set keeps only one of them.
        return this.packageUploadedDate != null ? -1 : (obj.packageUploadedDate != null ? 1 : 0);
    }
}
