/*
 * Parses a multipart HTTP request with Commons FileUpload into a list of items held by each
 * handler instance, then answers lookups against that list. parseRequest must run before any other
 * instance method, because the others read the stored request and items. Form fields come back as
 * strings decoded with the request's character encoding. File parts are written to uniquely named
 * files in the uploads repository and described as UploadedFile objects. All instances share one
 * DiskFileItemFactory in a static field, set once through registerUploadsDirectory or created
 * lazily over the JVM temp directory on first use.
 */
package com.esri.arcgis.rest.framework.multipart;

import com.esri.arcgis.rest.framework.RException;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.util.RUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.json.JSONObject;

public class DefaultMultipartRequestHandler implements MultipartRequestHandler {

  /**
   * Set at most once, either by registerUploadsDirectory or on first use by getFileItemFactory;
   * its repository is also where randomFilePath places saved uploads.
   */
  private static DiskFileItemFactory _fileItemFactory;

  private RRequest rreq;
  private List<FileItem> multipartItems;

  public DefaultMultipartRequestHandler() {}

  @Override
  public void parseRequest(RRequest rreq)
  {
    // Kept so later lookups can read the request's character encoding.
    this.rreq = rreq;

    JakartaServletFileUpload upload = new JakartaServletFileUpload(getFileItemFactory());

    // Part headers, including field and file names, are read as UTF-8.
    upload.setHeaderCharset(Charset.forName("utf-8"));
    try
    {
      @SuppressWarnings("unchecked")
      List<FileItem> items = (List<FileItem>) upload.parseRequest(rreq.getRequest());
      // A null result becomes an empty list so the lookup loops never meet null.
      if (items != null) {
        multipartItems = items;
      } else {
        multipartItems = Collections.emptyList();
      }
    }
    catch (Exception ex)
    {
      // Any parse failure surfaces as an unchecked RException.
      throw new RException("Error parsing multi-part request", ex);
    }
  }

  @Override
  public String getParamIgnoreCase(String paramName)
  {
    RUtil.throwNPEIfNull(paramName);

    FileItem fileItem = getFileItem(paramName);
    // A file part yields null here even when its name matches; getUploadedFile serves those.
    if (fileItem != null && fileItem.isFormField())
    {
      try
      {
        // Charset.forName rejects a null or unknown encoding, so a request with no declared
        // encoding ends in the warning below and a null return.
        Charset charset = Charset.forName(rreq.getRequest().getCharacterEncoding());
        return fileItem.getString(charset);
      }
      catch (Exception e)
      {
        RUtil.logger().log(Level.WARNING, "9022$ERROR_GETTING_VALUE_FOR_PARAM ", new Object[]{paramName});
      }
    }

    return null;
  }

  @Override
  public UploadedFile getUploadedFile(String paramName)
  {
    FileItem fileItem = getFileItem(paramName);
    return fileItem == null ? null : createUploadedFile(fileItem);
  }

  @Override
  public JSONObject paramsToJson()
  {
    JSONObject json = new JSONObject();

    String charEncoding = rreq.getRequest().getCharacterEncoding();
    Charset charset = Charset.forName(charEncoding);

    for (FileItem fileItem : multipartItems)
    {
      String paramName = fileItem.getFieldName();

      // Ignore the format and callback function parameters
      String regex = "(?i)^f|" + RRequest.CALLBACK + "|" + Matcher.quoteReplacement(RRequest.CALLBACK_HTML) + "$";
      // String.matches needs the whole name to match, so only a name equal to f in any case, or
      // matching one of the callback alternatives, is skipped; a longer name that merely starts
      // with f is kept.
      if (paramName.matches(regex))
      {
        continue;
      }

      if (fileItem.isFormField())
      {
        String strVal = null;
        try
        {
          strVal = fileItem.getString(charset);
        }
        catch (Exception e)
        {
          RUtil.logger().log(Level.WARNING, "9022$ERROR_GETTING_VALUE_FOR_PARAM ", new Object[]{paramName});
          continue;
        }

        // RUtil.toJsonValue picks the JSON type of the text, and a null result leaves the field
        // out. Because put replaces, a repeated field name keeps its last value here, whereas
        // getFileItem returns the first.
        Object value = RUtil.toJsonValue(strVal);
        if (value != null)
        {
          json.put(paramName, value);
        }
      }
      else
      {
        // Each call writes the part to a new random file, so calling this after getUploadedFile
        // for the same part leaves two copies; parts without a client file name give null and are
        // left out.
        UploadedFile uploadedFile = createUploadedFile(fileItem);
        if (uploadedFile != null)
        {
          json.put(paramName, uploadedFile.toJson());
        }
      }
    }

    return json;
  }

  /**
   * Must run before any request is parsed: once getFileItemFactory has created the default
   * factory, this throws IllegalStateException.
   */
  public static void registerUploadsDirectory(String uploadsDir)
  {
    RUtil.throwNPEIfNull(uploadsDir);

    if (DefaultMultipartRequestHandler._fileItemFactory != null)
    {
      throw new IllegalStateException("An uploads directory has already been configured");
    }

    DefaultMultipartRequestHandler._fileItemFactory = 
          DiskFileItemFactory.builder().setPath(new File(uploadsDir).toPath()).setBufferSize(10240).get();
  }

  // Private methods

  private static DiskFileItemFactory getFileItemFactory()
  {
    DiskFileItemFactory factory = DefaultMultipartRequestHandler._fileItemFactory;
    if (factory != null)
    {
      return factory;
    }

    // Used when no uploads directory was registered.
    String uploadsDir = System.getProperty("java.io.tmpdir");
    DefaultMultipartRequestHandler._fileItemFactory = 
            DiskFileItemFactory.builder().setPath(new File(uploadsDir).toPath()).setBufferSize(10240).get();
    return DefaultMultipartRequestHandler._fileItemFactory;
  }

  private FileItem getFileItem(String paramName)
  {
    for (FileItem fileItem : multipartItems)
    {
      // Matching ignores case and the first match wins, so duplicate field names hide all but the
      // first item.
      if (paramName.equalsIgnoreCase(fileItem.getFieldName()))
      {
        return fileItem;
      }
    }

    return null;
  }

  private UploadedFile createUploadedFile(FileItem fileItem)
  {
    String originalFileName = fileItem.getName();

    // Form fields, and parts sent without a file name, yield null instead of a file.
    if (fileItem.isFormField() || RUtil.isEmptyString(originalFileName))
    {
      return null;
    }

     Path savePath = null;

      int dotIndex = originalFileName.lastIndexOf(".");
      // Only the client's extension is kept: report.final.csv gives csv, README gives upload, and
      // a trailing dot gives an empty extension.
      String extension = dotIndex < 0 ? "upload" : originalFileName.substring(dotIndex + 1);
      String uploadedFilePath = String.valueOf(randomFilePath(extension));

     try
     {
         RUtil.logger().finer("Writing uploaded file " + originalFileName + " to " + uploadedFilePath);
         savePath = new File(uploadedFilePath).toPath();
         // A write failure aborts with RException, and no UploadedFile is returned.
         fileItem.write(savePath);
     }
     catch (Exception ex)
     {
         throw new RException("Error writing uploaded file to the uploads folder", ex);
     }

    UploadedFile.Builder builder = new UploadedFile.Builder(uploadedFilePath);
    builder.clientFileName(originalFileName);

    String value = fileItem.getContentType();
    if (value != null)
    {
      builder.contentType(value);
    }


    builder.fileSize(fileItem.getSize());

    return builder.build();
  }

  private Path randomFilePath(String extension)
  {
    // Removing non-word characters strips the four hyphens from the 36-character UUID, leaving 32
    // hex digits followed by the dot and extension.
    String fileName = UUID.randomUUID().toString().replaceAll("\\W", "") + "." + extension;
    return getFileItemFactory().getRepository().resolve(fileName);
  }

}
