/*
 * Builds a PNG preview of an image service through SOAP calls on an ImageServerBindingStub. init
 * creates that stub, over DCOM from an AGSDCOMResource's request handler or over HTTP from an
 * AGSResource's endpoint URL, and tags it with the reported server version. It also caches the
 * service info and fills in a default extent and spatial reference from the service extent.
 * exportImage reuses that cached state to build a GeoImageDescription from the extent, band ids,
 * compression, pixel size and resampling type. It returns the image from the response bytes or by
 * opening the returned URL. The static Resource.compatibilityFlag switches which spatial reference
 * type and branch each method takes.
 */
package com.esri.arcgis.manager.applications.preview;

import com.esri.arcgis.manager.applications.GisService;
import com.esri.arcgis.manager.applications.GisServiceType;
import com.esri.arcgis.manager.applications.WebSpatialReference;
import com.esri.arcgis.manager.applications.mbeans.SBUtil;
import com.esri.arcgis.system.IRequestHandler;
import com.esri.arcgisws.EnvelopeN;
import com.esri.arcgisws.EsriImageFormat;
import com.esri.arcgisws.EsriImageReturnType;
import com.esri.arcgisws.GeoImageDescription;
import com.esri.arcgisws.GeographicCoordinateSystem;
import com.esri.arcgisws.ImageResult;
import com.esri.arcgisws.ImageServerBindingStub;
import com.esri.arcgisws.ImageServiceInfo;
import com.esri.arcgisws.ImageType;
import com.esri.arcgisws.ProjectedCoordinateSystem;
import com.esri.arcgisws.RstResamplingTypes;
import com.esri.arcgisws.SpatialReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgsImageService extends Service {
   /**
    * Created by init and used by exportImage, so init has to run first.
    */
   protected ImageServerBindingStub imageServer = null;

   /**
    * Fetched once and cached: init and exportImage only call getServiceInfo while it is still
    * null.
    */
   protected ImageServiceInfo imageInfo;

   /**
    * Starts as three zeros; when all three equal GisService.NO_BAND_VALUE, exportImage swaps in
    * bands derived from the service's band count.
    */
   protected int bandIds[] = new int[3];

   protected double transparency = 1.0D;

   protected int compressionQuality = 100;

   /**
    * Kept as the string form of a resampling type and turned back with
    * RstResamplingTypes.fromString on every export.
    */
   protected String interpolation = String.valueOf(RstResamplingTypes.RSP_BilinearInterpolation);

   private static Logger logger = Logger.getLogger(AgsImageService.class.getName());

   /**
    * Filled by the static initializer: entries 0 and 3 are log messages, 1 is a version value that
    * suppresses the version property, and 2 is that property's key.
    */
   private static final String[] strings;

   public AgsImageService() {
   }

   /**
    * Any exception is logged and swallowed, so callers get null rather than an exception despite
    * the throws clause.
    */
   @Override
   public InputStream exportImage() throws Exception {
      InputStream image = null;

      try {
         ImageType imageType = new ImageType();
         imageType.setImageFormat(EsriImageFormat.esriImagePNG);
         // With mime data the bytes come back in the response; otherwise the server returns a URL
         // that is opened at the end.
         imageType.setImageReturnType(isUseMimeData() ? EsriImageReturnType.esriImageReturnMimeData : EsriImageReturnType.esriImageReturnURL);
         if (imageInfo == null) {
            imageInfo = imageServer.getServiceInfo();
         }

         EnvelopeN serviceExtent = (EnvelopeN)imageInfo.getExtent();
         // With no extent set, the full service extent is used, tagged with the caller's spatial
         // reference.
         if (extent == null) {
            extent = new PreviewExtent();
            extent.setMinX(serviceExtent.getXMin());
            extent.setMinY(serviceExtent.getYMin());
            extent.setMaxX(serviceExtent.getXMax());
            extent.setMaxY(serviceExtent.getYMax());
            extent.setSpatialReference(spatialReference);
         }

         SpatialReference webservicesSpatialReference = serviceExtent.getSpatialReference();
         // A caller-given reference replaces the service's own in the request envelope: type 1
         // becomes projected unless the shared flag is set, and everything else becomes
         // geographic.
         if (spatialReference != null) {
            if (spatialReference.getType() == 1 && !Resource.compatibilityFlag) {
               webservicesSpatialReference = new ProjectedCoordinateSystem();
            } else {
               webservicesSpatialReference = new GeographicCoordinateSystem();
            }

            webservicesSpatialReference.setWKT(spatialReference.getDefinitionString());
            // Grows the extent to the image's width-to-height ratio; reaspect returns null when
            // either size is under 1, which makes the envelope lines throw and the method return
            // null.
            extent = PreviewExtent.reaspect(extent, getWidth(), getHeight());
         }

         EnvelopeN envelope = new EnvelopeN();
         envelope.setXMax(extent.getMaxX());
         envelope.setYMax(extent.getMaxY());
         envelope.setXMin(extent.getMinX());
         envelope.setYMin(extent.getMinY());
         envelope.setSpatialReference(webservicesSpatialReference);
         GeoImageDescription imageDescription = new GeoImageDescription();
         imageDescription.setExtent(envelope);
         int[] temp = getBandIds();
         // All three bands are unset, so a throwaway GisService with the service's band count
         // supplies a default choice; storing it means later exports skip this step.
         if (temp.length == 3 && temp[0] == GisService.NO_BAND_VALUE && temp[1] == GisService.NO_BAND_VALUE && temp[2] == GisService.NO_BAND_VALUE) {
            GisService dummyService = new GisService();
            dummyService.setBandCount(this.imageInfo.getBandCount());
            this.setBandIds(dummyService.getBands());
         }

         imageDescription.setBandIDs(getBandIds());
         imageDescription.setCompressionQuality(new Integer(getCompressionQuality()));
         imageDescription.setWidth(getWidth());
         imageDescription.setHeight(getHeight());
         imageDescription.setInterpolation(RstResamplingTypes.fromString(getInterpolation()));
         ImageResult result = imageServer.exportImage(imageDescription, imageType);
         if (isUseMimeData()) {
            image = new ByteArrayInputStream(result.getImageData());
         } else {
            // The caller owns the returned stream in either branch and has to close it.
            URL url = new URL(result.getImageURL());
            image = url.openStream();
         }
      } catch (Exception e) {
         logger.log(Level.WARNING, strings[3]);
         e.printStackTrace();
      }

      return image;
   }

   /**
    * Precondition: the resource must be an AGSDCOMResource or an AGSResource; otherwise
    * imageServer stays null and getServiceInfo throws out of init.
    */
   @Override
   public void init() throws Exception {
      // DCOM path: opens the resource and routes SOAP through its request handler.
      if (getResource() instanceof AGSDCOMResource) {
         imageServer = new ImageServerBindingStub();
         Resource r = this.resource;
         ((AGSDCOMResource)r).open();
         IRequestHandler iRH = ((AGSDCOMResource)r).getRequestHandler();
         imageServer.setSoapOverDCOM(iRH);
         String version = ((AGSDCOMResource)resource).getServerVersion();
         // The version property is set only when a version is known and differs from strings[1],
         // ignoring case.
         if (version != null && !version.equalsIgnoreCase(strings[1])) {
            imageServer._setProperty(strings[2], version);
         }
      }

      // A DCOM resource is only also checked as an AGS resource when the shared flag is set
      if ((!(getResource() instanceof AGSDCOMResource) || Resource.compatibilityFlag) && getResource() instanceof AGSResource) {
         // HTTP path: credentials are applied only when both user name and password are present.
         imageServer = new ImageServerBindingStub(((AGSResource)getResource()).getEndPointURL());
         String user = ((AGSResource)this.resource).getUserName();
         String password = ((AGSResource)this.resource).getPassword();
         if (user != null && password != null) {
            imageServer.setUsername(user);
            imageServer.setPassword(password);
         }

         // The version comes from the catalog URL here, while the DCOM path asks the resource
         // directly.
         String version = SBUtil.getServerVersion(new URL(((AGSResource)resource).getCatalogURL()));
         if (version != null && !version.equalsIgnoreCase(strings[1])) {
            imageServer._setProperty(strings[2], version);
         }
      }

      if (imageInfo == null) {
         imageInfo = imageServer.getServiceInfo();
      }

      EnvelopeN serviceExtent = (EnvelopeN)imageInfo.getExtent();
      // Unlike exportImage, this default extent gets no spatial reference.
      if (extent == null) {
         extent = new PreviewExtent();
         extent.setMinX(serviceExtent.getXMin());
         extent.setMinY(serviceExtent.getYMin());
         extent.setMaxX(serviceExtent.getXMax());
         extent.setMaxY(serviceExtent.getYMax());
      }

      SpatialReference webservicesSpatialReference = serviceExtent.getSpatialReference();

      try {
         // Fills spatialReference only when the caller gave none; a WKT parse failure is logged
         // and leaves it null.
         if (spatialReference == null && webservicesSpatialReference != null && webservicesSpatialReference.getWKT() != null) {
            spatialReference = WebSpatialReference.getWebSpatialReference(webservicesSpatialReference.getWKT());
         }
      } catch (Exception e) {
         logger.log(Level.WARNING, strings[0]);
      }

   }

   public int[] getBandIds() {
      return this.bandIds;
   }

   public void setBandIds(int[] bandIds) {
      this.bandIds = bandIds;
   }

   public int getCompressionQuality() {
      return this.compressionQuality;
   }

   public void setCompressionQuality(int compressionQuality) {
      this.compressionQuality = compressionQuality;
   }

   public String getInterpolation() {
      return this.interpolation;
   }

   public void setInterpolation(String interpolation) {
      this.interpolation = interpolation;
   }

   /**
    * Returns null for non-image services and needs at least three band entries. If any of the
    * first three bands is unset, the first one is repeated, e.g. {2, NO_BAND_VALUE, 4} becomes {2,
    * 2, 2}.
    */
   public static int[] getBandIdsForPreview(GisService curService) {
      if (!curService.getType().equals(GisServiceType.imageserver)) {
         return null;
      } else {
         int[] bandIds = curService.getBands();
         return bandIds[0] == GisService.NO_BAND_VALUE || bandIds[1] == GisService.NO_BAND_VALUE || bandIds[2] == GisService.NO_BAND_VALUE ? new int[]{bandIds[0], bandIds[0], bandIds[0]} : bandIds;
      }
   }

   // Strings are stored XOR-encoded with a five-value repeating key
   private static String decode(String encoded) {
      char[] _chars = encoded.toCharArray();
      for (int _index = 0; _index < _chars.length; _index++) {
         int key;
         switch (_index % 5) {
            case 0:
               key = 72;
               break;
            case 1:
               key = 69;
               break;
            case 2:
               key = 29;
               break;
            case 3:
               key = 52;
               break;
            default:
               key = 87;
               break;
         }
         // XOR with the same position key is its own inverse.
         _chars[_index] = (char)(_chars[_index] ^ key);
      }
      // Interning lets equal decoded strings share one instance.
      return new String(_chars).intern();
   }

   static {
      String[] decoded = new String[4];
      decoded[0] = decode("");
      decoded[1] = decode("");
      decoded[2] = decode("");
      decoded[3] = decode("");
      strings = decoded;
   }
}
