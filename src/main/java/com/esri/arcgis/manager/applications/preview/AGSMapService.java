package com.esri.arcgis.manager.applications.preview;

import com.esri.arcgis.manager.applications.GisServer;
import com.esri.arcgis.manager.applications.WebSpatialReference;
import com.esri.arcgis.manager.applications.mbeans.SBUtil;
import com.esri.arcgisws.Color;
import com.esri.arcgisws.EnvelopeN;
import com.esri.arcgisws.EsriImageFormat;
import com.esri.arcgisws.EsriImageReturnType;
import com.esri.arcgisws.GeographicCoordinateSystem;
import com.esri.arcgisws.ImageDescription;
import com.esri.arcgisws.ImageDisplay;
import com.esri.arcgisws.ImageType;
import com.esri.arcgisws.MapDescription;
import com.esri.arcgisws.MapImage;
import com.esri.arcgisws.MapServerBindingStub;
import com.esri.arcgisws.MapServerInfo;
import com.esri.arcgisws.ProjectedCoordinateSystem;
import com.esri.arcgisws.SpatialReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AGSMapService extends Service 
{	
	protected double transparency = 1.0;
	String mapName = null;
	private static final String[] strings = { decode(""), decode(""), decode(""), decode("") };
	private static Logger logger = Logger.getLogger( AGSMapService.class.getName());

	// reverses the XOR masking applied to the string constants
	private static String decode(String s)
	{
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 88;
					break;
				case 1:
					key = 28;
					break;
				case 2:
					key = 11;
					break;
				case 3:
					key = 107;
					break;
				default:
					key = 125;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

	@Override
	public void init()	throws Exception
	{
		AGSDCOMResource ds = null;
		MapServerBindingStub ms =null;
		MapServerInfo msi;
		try
		{
			// set options for MapServerBinding
			if (resource instanceof AGSResource)
			{
				ms= new MapServerBindingStub(((AGSResource) resource).getEndPointURL());
				if (((AGSResource) resource).getUserName() != null && ((AGSResource) resource).getPassword() != null){
					ms.setUsername(((AGSResource) resource).getUserName());
					ms.setPassword(((AGSResource) resource).getPassword());
				}
				
				 // check the version returned from the catalog server and, if it applies, set it as a property on the mapserver binding
		    	String ver = SBUtil.getServerVersion(new URL(((AGSResource) resource).getCatalogURL()));
		    	if (ver!= null && !ver.equalsIgnoreCase(strings[1])){
		    		ms._setProperty(strings[3], ver);
		    	}
			}
			else if (resource instanceof AGSDCOMResource)
			{
		      ms = new MapServerBindingStub();
		      ds = ((AGSDCOMResource)resource);
		      ds.open();
		      ms.setSoapOverDCOM(ds.getRequestHandler(), strings[0]);

		      // check the version returned from the dcom server and, if it applies, set it as a property on the mapserver binding
		      String ver = ((AGSDCOMResource)resource).getServerVersion();
		      if (ver!= null && !ver.equalsIgnoreCase(strings[1])){
		      		ms._setProperty(strings[3], ver);
		      }
			}
			// set the default name
			if (this.mapName == null){
				mapName =  ms.getDefaultMapName();
			}
			msi = ms.getServerInfo(mapName);
			EnvelopeN ex = (EnvelopeN) msi.getExtent();
			if (extent==null){
				extent = new PreviewExtent();
				extent.setMinX(ex.getXMin());
				extent.setMinY(ex.getYMin());
				extent.setMaxX(ex.getXMax());
				extent.setMaxY(ex.getYMax());
			}
			SpatialReference sr = ex.getSpatialReference();
			
		    try
		    {
				if (this.spatialReference == null && (sr !=null)){
					this.spatialReference =WebSpatialReference.getWebSpatialReference(msi.getSpatialReference().getWKT()); 
				}
		    }catch (Exception e)
		    {
		    	// ignore the exception just log a warning
		    	logger.log(Level.WARNING, strings[2]); 
			}
		
		}catch (MalformedURLException ue)
		{
			throw ue;
		}catch (Exception e)
		{
			throw e;
		}finally
		{
			if (ds !=null)
			{
				ds.close();
			}
		}
		return ;
		
	}

	@Override
	public InputStream exportImage() throws Exception
	{
		boolean compatFlag = Resource.compatibilityFlag;
		URL url = null;
		InputStream is = null;
		MapImage mi = null;
		MapServerBindingStub ms =null;
		AGSDCOMResource ds = null;
		MapServerInfo msi =null;
		String name = mapName;
		
		try
		{
			// set options for MapServerBinding
			if (resource instanceof AGSResource)
			{
				ms= new MapServerBindingStub(((AGSResource) resource).getEndPointURL());
				if (((AGSResource) resource).getUserName() != null && ((AGSResource) resource).getPassword() != null){
					ms.setUsername(((AGSResource) resource).getUserName());
					ms.setPassword(((AGSResource) resource).getPassword());
				}
				
				 // check the version returned from the catalog server and, if it applies, set it as a property on the mapserver binding
		    	String ver = SBUtil.getServerVersion(new URL(((AGSResource) resource).getCatalogURL()));
		    	if (ver!= null && !ver.equalsIgnoreCase(strings[1])){
		    		ms._setProperty(strings[3], ver);
		    	}
			}

			// for DCOM MapServer Resource, cast to AGSDCOMResource, open the dcom connection, get the request handler and use SOAP over DCOM. 
			else if (resource instanceof AGSDCOMResource)
			{
		      ms = new MapServerBindingStub();
		      ds = ((AGSDCOMResource)resource);
		      ds.open();
		      ms.setSoapOverDCOM(ds.getRequestHandler(), strings[0]);

		      // check the version returned from the dcom server and, if it applies, set it as a property on the mapserver binding
		      String ver = ((AGSDCOMResource)resource).getServerVersion();
		      if (ver!= null && !ver.equalsIgnoreCase(strings[1])){
		      		ms._setProperty(strings[3], ver);
		      }
			}
			
			// set the default name
			if (name == null){
				name =  ms.getDefaultMapName();
			}
			
			msi = ms.getServerInfo(name);
			Color clr = msi.getDefaultMapDescription().getTransparentColor();
			
			// Get an image description
			ImageDescription id = getImageDescription();
			MapDescription md = msi.getDefaultMapDescription();
						
			if (requiresTransparent){
			
				md.setTransparentColor(msi.getBackgroundColor());
			}

		    // crate envelope geometry for the extent
		    EnvelopeN envg = (EnvelopeN) msi.getExtent();
		    PreviewExtent ext = this.extent;
		    // if a sub extent is set from the base service, then use this envelope for the request
		    if (ext !=null){
		    	envg.setXMin(ext.getMinX());
		    	envg.setYMin(ext.getMinY());
		    	envg.setXMax(ext.getMaxX());
		    	envg.setYMax(ext.getMaxY());
		    }
			// get spatial reference if one is set
		    
		    SpatialReference s = envg.getSpatialReference();
		    if (this.spatialReference !=null){
		    	
		    	if (this.spatialReference.getType()==1){
		    		s = new ProjectedCoordinateSystem();
		    		if(compatFlag) {
			    		GisServer.counter++;
			    		s = new GeographicCoordinateSystem();
		    		}
		    	}else{
		    		s= new GeographicCoordinateSystem();
		    	}
		    	s.setWKT(this.spatialReference.getDefinitionString());
		    }
		    envg.setSpatialReference(s);
		    md.setSpatialReference(s);
		    
		    
			// set envelope geometry for the extent
		    md.getMapArea().setExtent(envg);
		    // perform image export 
			try
			{
				mi =ms.exportMapImage(md, id);			
		
				if (isUseMimeData())
				{
					is = new ByteArrayInputStream(mi.getImageData());
				}
				else
				{
					url = new URL(mi.getImageURL());
					is = url.openStream();
				}
			}
			catch (Exception e)
			{
				md.setTransparentColor(clr);
				throw e;
			}
		}catch (Exception e)
		{
			throw e;
		}finally
		{
			if (ds !=null)
			{
				ds.close();
			}
		}
		return is;
	}

	public ImageDescription getImageDescription()
	{
		ImageType it = new ImageType();
		it.setImageFormat(EsriImageFormat.esriImagePNG);
		if(this.useMimeData)
			if(Resource.compatibilityFlag)
		it.setImageReturnType(EsriImageReturnType.esriImageReturnURL);
		else
			it.setImageReturnType(EsriImageReturnType.esriImageReturnMimeData);
		else 
			it.setImageReturnType(EsriImageReturnType.esriImageReturnURL);
		ImageDisplay id = new ImageDisplay();
		id.setImageWidth(this.width);
		id.setImageHeight(this.height);
		id.setImageDPI(96.0);

		ImageDescription iDesc = new ImageDescription();
		iDesc.setImageType(it);
		iDesc.setImageDisplay(id);

		return iDesc;
	}

	public void setMapName(String mapName) {
		this. mapName = mapName;
	}

	public String getMapName() {
		return mapName;
	}

	/**
	 * returns list of map names, with the current map name first
	 */
	public List<String> getMapNames(){
		boolean compatFlag = Resource.compatibilityFlag;
		List<String> list = null;
		AGSDCOMResource ds = null;
		MapServerBindingStub ms =null;
		try
		{
			// set options for MapServerBinding
			if (resource instanceof AGSResource)
			{
				ms= new MapServerBindingStub(((AGSResource) resource).getEndPointURL());
				if (((AGSResource) resource).getUserName() != null && ((AGSResource) resource).getPassword() != null){
					ms.setUsername(((AGSResource) resource).getUserName());
					ms.setPassword(((AGSResource) resource).getPassword());
				}
				
				 // check the version returned from the catalog server and, if it applies, set it as a property on the mapserver binding
		    	String ver = SBUtil.getServerVersion(new URL(((AGSResource) resource).getCatalogURL()));
		    	if (ver!= null && !ver.equalsIgnoreCase(strings[1])){
		    		ms._setProperty(strings[3], ver);
		    	}
			}

			// for DCOM MapServer Resource, cast to AGSDCOMResource, open the dcom connection, get the request handler and use SOAP over DCOM. 
			else if (resource instanceof AGSDCOMResource)
			{
		      ms = new MapServerBindingStub();
		      ds = ((AGSDCOMResource)resource);
		      ds.open();
		      ms.setSoapOverDCOM(ds.getRequestHandler(), strings[0]);

		      // check the version returned from the dcom server and, if it applies, set it as a property on the mapserver binding
		      String ver = ((AGSDCOMResource)resource).getServerVersion();
		      if (ver!= null && !ver.equalsIgnoreCase(strings[1])){
		      		ms._setProperty(strings[3], ver);
		      }
			}
			int defaultMap = 0;
			if (ms != null){
				if (this.mapName == null){
					this.mapName =  ms.getDefaultMapName();
				}
				list = new ArrayList<String>(ms.getMapCount());
				

				for(int i=0; i<ms.getMapCount();i++){
	  				list.add(ms.getMapName(i));
					if (ms.getMapName(i).equals(this.mapName)){
	  					defaultMap = i;
	  				}
					if (compatFlag){
						break;
					}
				}
	  			
	  			
	  			if (list.size()>0 && !list.get(0).toString().equals(mapName)){
	  				
	  				String first = list.get(0).toString();
	  				
	  				if (defaultMap != 0){
	  					list.set(defaultMap, first);
	  				}
	  				list.set(0, this.mapName); // put the current map name first
	  			}
			}

		}catch (Exception e)
		{
			
		}finally
		{
			try{
				if (ds !=null){ds.close();}
			}catch (Exception ee){}
		}
				
		return list;
	}
}
