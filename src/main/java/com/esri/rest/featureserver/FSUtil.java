package com.esri.rest.featureserver;

import com.esri.arcgisws.AttachmentData;
import com.esri.arcgisws.AttachmentInfo;
import com.esri.arcgisws.DataObject;
import com.esri.arcgisws.DataObjects;
import com.esri.arcgisws.EsriFieldType;
import com.esri.arcgisws.LabelPlacementDescription;
import com.esri.arcgisws.LineLabelPlacementDescription;
import com.esri.arcgisws.PointLabelPlacementDescription;
import com.esri.arcgisws.PolygonLabelPlacementDescription;
import com.esri.arcgisws.PropertyInfo;
import com.esri.arcgisws.TimeQueryFilter;
import com.esri.arcgisws.TimeReference;

import org.apache.commons.fileupload.FileItem;

/**
 * A utility class.
 *
 */
public final class FSUtil {

    private final static String timeZoneNameId;

    static {
        // Decode the stored time zone name with a repeating five-value XOR key.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        timeZoneNameId = new String(chars).intern();
    }

	/**
	 * Helper method to lookup field data types by using the given field name. If not found it returns null.
	 * @param propertyInfos An array of propertyInfos.
	 * @param fieldName A field name.
	 * @return An EsriFieldType, null if not found.
	 */
	public static EsriFieldType getFieldTypeByPropertyName(PropertyInfo[] propertyInfos, String fieldName) 
	{

		if(fieldName == null)
			return null;

		PropertyInfo propInfo = getPropertyInfoByName(propertyInfos, fieldName);

		return (propInfo == null) ? null : propInfo.getType();
	}
	
	/**
	 * Helper method to lookup property information by using the given field name. If not found it returns null.
	 * @param propertyInfos An array of propertyInfos.
	 * @param fieldName A field name.
	 * @return A PropertyInfo, null if not found.
	 */
	public static PropertyInfo getPropertyInfoByName(PropertyInfo[] propertyInfos, String fieldName) 
	{
		if(propertyInfos == null)
			return null;

		for(final PropertyInfo propInfo : propertyInfos) {
			if(fieldName.equals(propInfo.getName()))
				return propInfo;
		}

		return null;
	}

    /**
     * Create DataObjects using the given data objects.
     * @param dataObjectArray The data objects.
     * @return DataObjects.
     */
    public static DataObjects createDataObjects(DataObject[] dataObjectArray) {
        DataObjects dataObjects = new DataObjects();
        dataObjects.setDataObjectArray(dataObjectArray);
        dataObjects.setTimeReference(FSUtil.createUTCTimeReference());
        return dataObjects;
    }

    /**
     * Create a time reference using the stored time zone name.
     * @return A time reference.
     */
    public static TimeReference createUTCTimeReference() {
        TimeReference timeReference = new TimeReference();
        timeReference.setTimeZoneNameID(timeZoneNameId);
        return timeReference;
    }

    /**
     * Create a time query filter whose output time reference uses the stored time zone name.
     * @return An output time query filter.
     */
    public static TimeQueryFilter createUTCOutputTimeQueryFilter() {
        TimeQueryFilter timeQueryFilter = new TimeQueryFilter();
        timeQueryFilter.setOutputTimeReference(FSUtil.createUTCTimeReference());
        return timeQueryFilter;
    }

    /**
     * Sets and returns the information of the given item.
     * @param item The given item.
     * @param attachmentID The attachmentID be set
     * @param parentID The parentId to be set
     * @return An attachmentData object populated with given item's information
     */
    public static AttachmentData createAttachment(FileItem item, int attachmentID, int parentID) {
        AttachmentInfo info = new AttachmentInfo();
        info.setAttachmentID(attachmentID);
        info.setParentID(parentID);
        info.setContentType(item.getContentType());
        info.setSize((int) item.getSize());

        String fileName = item.getName();
        int lastSlash = fileName.lastIndexOf("\\");
        fileName = fileName.substring(lastSlash + 1);
        lastSlash = fileName.lastIndexOf("/");
        fileName = fileName.substring(lastSlash + 1);

        info.setName(fileName);

        AttachmentData data = new AttachmentData();
        data.setAttachmentInfo(info);
        data.setData(item.get());
        return data;
    }

	
	/**
	 * Helper method to set or update field length.
	 * @param fieldType A field type.
	 * @return True if length should be set/updated
	 */
	public static boolean filterFieldLength(EsriFieldType fieldType) 
	{
		if(fieldType == EsriFieldType.esriFieldTypeDate ||
				fieldType == EsriFieldType.esriFieldTypeString ||
				fieldType == EsriFieldType.esriFieldTypeXML ||
				fieldType == EsriFieldType.esriFieldTypeGlobalID ||
				fieldType == EsriFieldType.esriFieldTypeGUID) {
			return false;
		}
		return true;
	}

    /**
     * Returns a string representation of label placement.
     * @param lpd The LabelPlacementDescription described label placement
     * @return A string representation of label placement or null.
     */
    public static String labelPlacement(LabelPlacementDescription lpd) {
        if(lpd == null)
            return null;

        Object placement = null;
        if(lpd instanceof PointLabelPlacementDescription)
            placement = ((PointLabelPlacementDescription)lpd).getType();
        else if(lpd instanceof LineLabelPlacementDescription)
            placement = ((LineLabelPlacementDescription)lpd).getType();
        else if(lpd instanceof PolygonLabelPlacementDescription)

            placement = ((PolygonLabelPlacementDescription)lpd).getType();

        return (placement == null) ? null : ((Enum) placement).toString();
    }
}
