/*
 * Describes a file saved from a multipart upload: the server path where it was written, the
 * client's file name, its content type and its size. Instances are created only through Builder,
 * whose constructor requires the path. They convert to and from JSON with toJson and fromJson.
 */
package com.esri.arcgis.rest.framework.multipart;

import com.esri.arcgis.rest.framework.util.RUtil;

import org.json.JSONObject;

public class UploadedFile {

  private String uploadedFilePath;
  private String clientFileName;
  private String contentType;
  private String description;
  /**
   * -1 means the size was never set; fromJson leaves it at -1 only when the JSON has no fileSize
   * key.
   */
  private long fileSize = -1;

  private UploadedFile()
  {
    super();
  }

  public String getUploadedFilePath()
  {
    return uploadedFilePath;
  }

  public String getClientFileName()
  {
    return clientFileName;
  }

  public String getContentType()
  {
    return contentType;
  }

  public long getFileSize()
  {
    return fileSize;
  }

  public JSONObject toJson()
  {
    // org.json drops a key whose value is null, so an unset clientFileName or contentType is
    // absent from the output; description is never written.
    JSONObject json = new JSONObject();
    json.put("uploadedFilePath", uploadedFilePath);
    json.put("clientFileName", clientFileName);
    json.put("contentType", contentType);
    json.put("fileSize", fileSize);

    return json;
  }

  public static UploadedFile fromJson(JSONObject json)
  {
    RUtil.throwNPEIfNull(json);

    // getString throws JSONException when uploadedFilePath is missing, while every other key is
    // optional.
    UploadedFile.Builder builder = new UploadedFile.Builder(json.getString("uploadedFilePath"));

    // optString with a null default returns null for an absent key, so the builder's non-null
    // checks are skipped rather than failing.
    String value = json.optString("clientFileName", null);
    if (value != null)
    {
      builder.clientFileName(value);
    }

    value = json.optString("contentType", null);
    if (value != null)
    {
      builder.contentType(value);
    }

    if (json.has("fileSize"))
    {
      builder.fileSize(json.optLong("fileSize"));
    }

    return builder.build();
  }

  @Override
  public String toString()
  {
    return uploadedFilePath + ", " + clientFileName + ", " + contentType + ", " + fileSize;
  }

  public void setDescription(String description) {
      this.description = description;
  }

  public String getDescription() {

      return description;
  }


  // Inner classes

  public static final class Builder {

    private final UploadedFile instance;
    /**
     * A second call to build throws IllegalStateException.
     */
    private boolean built = false;

    public Builder(String uploadedFilePath)
    {
      RUtil.throwNPEIfNull(uploadedFilePath);
      instance = new UploadedFile();
      instance.uploadedFilePath = uploadedFilePath;
    }

    public Builder clientFileName(String clientFileName)
    {
      RUtil.throwNPEIfNull(clientFileName);
      instance.clientFileName = clientFileName;
      return this;
    }

    public Builder contentType(String contentType)
    {
      RUtil.throwNPEIfNull(contentType);
      instance.contentType = contentType;
      return this;
    }

    public Builder fileSize(long fileSize)
    {
      instance.fileSize = fileSize;
      return this;
    }

    public UploadedFile build()
    {
      checkBuilt();
      built = true;
      return instance;
    }

    private void checkBuilt()
    {
      if (built)
      {
        throw new IllegalStateException("Cannot modify object after it has already been built.");
      }
    }

  }
}
