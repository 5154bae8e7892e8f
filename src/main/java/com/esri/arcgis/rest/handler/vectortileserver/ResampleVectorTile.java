/*
 * Cuts a finer-level tile out of a protobuf vector tile from a coarser level. resampleVectorTile
 * parses the input and, for each layer, gets a clip envelope from generateEnvelope and drops
 * features whose _minzoom/_maxzoom tags exclude the requested level. It decodes each remaining
 * geometry with decodePoint, decodePolyline or decodePolygon, clips it with the shared geometry
 * operators, and re-encodes it relative to the sub-tile's origin with encodePoints or
 * encodeMultiPath. The constructor chosen fixes the level, row and column fields or a fixed clip
 * envelope that every later call reads.
 */
package com.esri.arcgis.rest.handler.vectortileserver;

import com.esri.arcgis.rest.handler.vectortileserver.VectorTile.tile;
import com.esri.arcgis.rest.handler.vectortileserver.VectorTile.tile.feature;
import com.esri.arcgis.rest.handler.vectortileserver.VectorTile.tile.layer;
import com.esri.arcgis.rest.handler.vectortileserver.VectorTile.tile.value;
import com.esri.core.geometry.Envelope2D;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.OperatorClip;
import com.esri.core.geometry.OperatorSimplify;
import com.esri.core.geometry.Point2D;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.Polyline;
import com.google.protobuf.ProtocolStringList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ResampleVectorTile {

	/**
	 * Command ids kept in the low 3 bits of a geometry command integer; the repeat count sits in
	 * the bits above them.
	 */
	private static int MOVE_TO = 1;
	private static int LINE_TO = 2;
	private static int CLOSE_PATH = 7;

	/**
	 * Fallbacks the first constructor uses when it is given a value below 1.
	 */
	private static short VECTOR_TILE_DEFAULT_COLS = 512;
	private static short VECTOR_TILE_DEFAULT_ROWS = 512;
	private static short INFLATE_IN_PIXELS_X = 8;
	private static short INFLATE_IN_PIXELS_Y = 8;
	
	public static final long RESAMPLE_TILE_LIMIT = 1 << 20;
	/**
	 * Single operator instances shared by every call of resampleVectorTile.
	 */
	public static final OperatorClip CLIP = OperatorClip.local();
	public static final OperatorSimplify SIMPLIFY = OperatorSimplify.local();

	/**
	 * The actual fields name the requested tile, and the available fields name the coarser tile
	 * whose data is cut. generateEnvelope needs actualLod >= availableLod and the actual tile
	 * inside the available one.
	 */
	protected final short actualLod;
	protected final long actualRow;
	protected final long actualColumn;
	protected final short availableLod;
	protected final long availableRow;
	protected final long availableColumn;
	/**
	 * When non-null, generateEnvelope returns this instead of deriving an envelope from the tile
	 * indices.
	 */
	protected final Envelope2D envelopeToClip;
	protected final short tileCols;
	protected final short tileRows;
	protected final short inflateInPixelsX;
	protected final short inflateInPixelsY;
	
	public ResampleVectorTile(short actualLod, long actualRow, long actualColumn, short availableLod, long availableRow, long availableColumn, short tileCols, short tileRows, short inflateInPixelsX, short inflateInPixelsY) {
		this.actualLod = actualLod;
		this.actualRow = actualRow;
		this.actualColumn = actualColumn;
		this.availableLod = availableLod;
		this.availableRow = availableRow;
		this.availableColumn = availableColumn;
		this.envelopeToClip = null;
		
		if (tileCols < 1)
			this.tileCols = VECTOR_TILE_DEFAULT_COLS;
		else
			this.tileCols = tileCols;
		
		if (tileRows < 1)
			this.tileRows = VECTOR_TILE_DEFAULT_ROWS;
		else
			this.tileRows = tileRows;
		
		if (inflateInPixelsX < 1)
			this.inflateInPixelsX = INFLATE_IN_PIXELS_X;
		else
			this.inflateInPixelsX = inflateInPixelsX;
		
		if (inflateInPixelsY < 1)
			this.inflateInPixelsY = INFLATE_IN_PIXELS_Y;
		else
			this.inflateInPixelsY = inflateInPixelsY;
	}
	
	/**
	 * Sets every level, row and column to -1. resampleVectorTile then shifts by 0 levels, so the
	 * layer extent stays unchanged.
	 */
	public ResampleVectorTile(Envelope2D envToClip) {
		this.actualLod = -1;
		this.actualRow = -1;
		this.actualColumn = -1;
		this.availableLod = -1;
		this.availableRow = -1;
		this.availableColumn = -1;
		this.envelopeToClip = envToClip;
		this.tileCols  = VECTOR_TILE_DEFAULT_COLS;
		this.tileRows = VECTOR_TILE_DEFAULT_ROWS;
		this.inflateInPixelsX = INFLATE_IN_PIXELS_X;
		this.inflateInPixelsY = INFLATE_IN_PIXELS_Y;
	}
	
	/**
	 * Finds where the actual tile lies inside the available tile, in the layer's extent units with
	 * y growing down. Example: actualLod 5, availableLod 3 gives 4 slices per axis; actualRow 13
	 * and availableRow 3 give local row 13 - 12 = 1. With extent 4096 that is y 1024 to 2048.
	 */
	public Envelope2D generateEnvelope(int extentFromLayerInPBF) {
		if (null != envelopeToClip)
			return envelopeToClip;
		short diffLod = (short) (actualLod - availableLod);
		// The shift is done in int and then widened, so level differences of 31 or more do not
		// give valid slice counts.
		long rowSlices = 1 << diffLod;
		long columnSlices = rowSlices;
		
		long clippedRowIndex = actualRow - (availableRow * rowSlices);
		long clippedColumnIndex = actualColumn - (availableColumn * columnSlices);
		
		return new Envelope2D(extentFromLayerInPBF * clippedColumnIndex / columnSlices,
				      		  extentFromLayerInPBF * clippedRowIndex / rowSlices,
				      		  extentFromLayerInPBF * (clippedColumnIndex + 1) / columnSlices,
				      		  extentFromLayerInPBF * (clippedRowIndex + 1) / rowSlices);
	}
	
	/**
	 * Writes one MOVE_TO whose count is the number of points, followed by zigzag-encoded deltas
	 * from a running cursor. y is negated to undo the flip applied on decoding, and coordinates
	 * are measured from the given origin.
	 */
	public static List<Integer> encodePoints(List<Point2D> points, final int tileOriginX, final int tileOriginY) {
		int cur_h = 0, cur_v = 0;
		int n = points.size();
		List<Integer> protoPoints = new ArrayList<Integer>();
				
		// a single MOVE_TO command carrying the number of points
		protoPoints.add((n << 3) | MOVE_TO);
		for (Point2D point : points) {			
			int h = (int) (point.x - tileOriginX) - cur_h;
			int v = (int) (-(point.y - tileOriginY)) - cur_v;			
			
			// Zigzag maps signed to unsigned: h = -3 becomes 5 and h = 2 becomes 4.
			protoPoints.add((h << 1) ^ (h >> 31));
			protoPoints.add((v << 1) ^ (v >> 31));
			
			cur_h = cur_h + h;
			cur_v = cur_v + v;
		}
		
		return protoPoints;
	}
	
	/**
	 * For each path it writes MOVE_TO(1) and the first point, then LINE_TO with count pathLength -
	 * 1 and the remaining points. When closed is true, a ClosePath follows. The delta cursor
	 * carries over between paths, as the encoding requires.
	 */
	public static List<Integer> encodeMultiPath(MultiPath multipath, boolean closed, final int tileOriginX, final int tileOriginY) {
		int cur_h = 0, cur_v = 0;
		int start = 0, end = 0, lt = 0;
		List<Integer> protoPoints = new ArrayList<Integer>();
		
		for (int i = 0; i < multipath.getPathCount(); i++) {
			start = multipath.getPathStart(i);
			end = multipath.getPathEnd(i);
			
			protoPoints.add((1 << 3) | MOVE_TO);
			
			for (int pt = start; pt < end; pt++) {
				// Clipped coordinates can be fractional, so they are rounded before the delta is
				// taken.
				int h = (int) (Math.round(multipath.getXY(pt).x) - tileOriginX) - cur_h;
				int v = (int) (-(Math.round(multipath.getXY(pt).y) - tileOriginY)) - cur_v;
				
				protoPoints.add((h << 1) ^ (h >> 31));
				protoPoints.add((v << 1) ^ (v >> 31));
				
				if (lt == 0) {
					lt = end - start - 1;
					protoPoints.add((lt << 3) | LINE_TO);
				}
				
				cur_h = cur_h + h;
				cur_v = cur_v + v;
			}
			
			// Resetting lt lets the next path emit its own LINE_TO header after its first point.
			lt = 0;
			
			if (closed)
				protoPoints.add((1 << 3) | CLOSE_PATH);
		}
		
		return protoPoints;
	}	
	
	/**
	 * Reads a new command integer whenever the current repeat count runs out and accumulates the
	 * zigzag deltas into absolute x and y. It keeps only points that fall inside the envelope,
	 * stored with y negated. An unknown command ends decoding.
	 */
	public static List<Point2D> decodePoint(final List<Integer> geometries, final Envelope2D envelope) {
		int len = 0, cmd = 0, x = 0, y = 0, gpx = 0, gpy = 0, i = 0, index = 0;
		List<Point2D> points = new ArrayList<Point2D>();
		
		while (index < geometries.size()) {
			if (len == 0) {
				int cmdLength = geometries.get(index++);
				cmd = cmdLength & 0x07;
				len = cmdLength >> 3;
			}
			
			len--;
			
			if (cmd == MOVE_TO || cmd == LINE_TO) {
				i = geometries.get(index++);
				// Zigzag decode: i = 5 gives (5 >> 1) ^ -1 = -3, and i = 4 gives 2.
				gpx = x = x + ((i >> 1) ^ (-(i & 1)));
				i = geometries.get(index++);
				gpy = y = y + ((i >> 1) ^ (-(i & 1)));
				
				if (envelope.contains(gpx, -gpy))
					points.add(new Point2D(gpx, -gpy));
			} else if (cmd == CLOSE_PATH) {
				// Do nothing
			} else {
				break;
			}
		}
		
		return points;
	}
	
	/**
	 * MOVE_TO starts a new path and records its origin. A ClosePath appends that origin again when
	 * the last point differs, so a closed ring survives as a polyline.
	 */
	public static Polyline decodePolyline(final List<Integer> geometries) {
		int len = 0, cmd = 0, x = 0, y = 0, ox = 0, oy = 0, gpx = 0, gpy = 0, i = 0, index = 0;
		Polyline polyline = new Polyline();
		
		while (index < geometries.size()) {
			if (len == 0) {
				int cmdLength = geometries.get(index++);
				cmd = cmdLength & 0x07;
				len = cmdLength >> 3;
			}
			
			len--;
			
			if (cmd == MOVE_TO || cmd == LINE_TO) {
				i = geometries.get(index++);
				gpx = x = x + ((i >> 1) ^ (-(i & 1)));
				i = geometries.get(index++);
				gpy = y = y + ((i >> 1) ^ (-(i & 1)));
				
				if (cmd == MOVE_TO) {
					ox = gpx;
					oy = gpy;
					polyline.startPath(gpx, -gpy);
				} else {
					polyline.lineTo(gpx, -gpy);
				}
			} else if (cmd == CLOSE_PATH) {
				// The stored y is negated, so it is compared against -oy.
				if (polyline.getXY(polyline.getPointCount() - 1).x != ox || polyline.getXY(polyline.getPointCount() - 1).y != -oy) {
					gpx = ox; 
					gpy = oy;
					polyline.lineTo(gpx, -gpy);
				}
			} else {
				break;
			}
		}
		
		return polyline;
	}	
	
	/**
	 * Same decoding as decodePolyline, but ClosePath adds nothing, because a Polygon's paths are
	 * closed by the geometry type itself.
	 */
	public static Polygon decodePolygon(final List<Integer> geometries) {
		int len = 0, cmd = 0, x = 0, y = 0, gpx = 0, gpy = 0, i = 0, index = 0;
		Polygon poly = new Polygon();
		
		while (index < geometries.size()) {
			if (len == 0) {
				int cmdLength = geometries.get(index++);
				cmd = cmdLength & 0x07;
				len = cmdLength >> 3;
			}
			
			len--;
			
			if (cmd == MOVE_TO || cmd == LINE_TO) {
				i = geometries.get(index++);
				gpx = x = x + ((i >> 1) ^ (-(i & 1)));
				i = geometries.get(index++);
				gpy = y = y + ((i >> 1) ^ (-(i & 1)));
				
				if (cmd == MOVE_TO)
					poly.startPath(gpx, -gpy);
				else
					poly.lineTo(gpx, -gpy);
			} else if (cmd == CLOSE_PATH) {
				// Do nothing
			} else {
				break;
			}
		}
		
		return poly;
	}	
	
	
	/**
	 * Returns the serialized tile. Any failure is printed and rethrown, and the stream is closed
	 * in every case.
	 */
	public byte[] resampleVectorTile(InputStream inputTileStream) throws Exception {
		tile.Builder tileBuilder = null;

	    try {
	    	tile pbfTileObj = tile.parseFrom(inputTileStream);
	    	tileBuilder = tile.newBuilder();

        	feature.Builder fBuilder = null;
    		layer.Builder lyrBuilder = null;

    		Envelope2D env = null;
    		Envelope2D envForPoint = null;
	        List<layer> layers = pbfTileObj.getLayersList();
    		List<feature> features = null;
    		List<Integer> geometries =  null;
	        List<value> values = null;
    		value value = null;
	        long featureLod = -1;
	        int tileOriginX = 0;
	        int tileOriginY = 0;
	        int resampledExtent = 0;
	        for (layer layer : layers) {
	        	int minZoom = -1;
    			int maxZoom = -1;

	        	// Finds the key indices of _minzoom and _maxzoom; an index stays -1 when its key
	        	// is absent.
	        	ProtocolStringList keys = layer.getKeysList();
	            for (int i = 0 ; i < keys.size() ; i++) {
					if ("_minzoom".equals(keys.get(i)))
						minZoom = i;
					else if ("_maxzoom".equals(keys.get(i)))
						maxZoom = i;
					if (minZoom > -1 && maxZoom > -1)
						break;
				}

	            lyrBuilder = layer.newBuilder();
		        lyrBuilder.setVersion(layer.getVersion());
		        lyrBuilder.setName(layer.getName());
	           	env = generateEnvelope(layer.getExtent());
	           	// A flipped copy made before inflation, so points are kept only inside the exact
	           	// tile, while lines and polygons are clipped against the buffered envelope.
	           	envForPoint = new Envelope2D(env.xmin, -env.ymax, env.xmax, -env.ymin);

	           	// flip the y axis of the clip envelope
	           	env = new Envelope2D(env.xmin, -env.ymax, env.xmax, -env.ymin);
           	
	           	// The origin is the left and top edge in flipped space. A point decoded at y 1500
	           	// is stored as -1500 and encodes as -(-1500 + 1024) = 476.
	           	tileOriginX = (int) env.xmin;
	           	tileOriginY = (int) env.ymax;

	           	// Example: extent 4096 two levels down gives 1024, and the buffer is 1024 / 512 *
	           	// 8 = 16 units on each side. Integer division makes the buffer 0 once
	           	// resampledExtent drops below tileCols.
	           	resampledExtent = layer.getExtent() / (1 << (actualLod - availableLod));
	           	env.inflate(resampledExtent / tileCols * inflateInPixelsX, resampledExtent / tileRows * inflateInPixelsY);
	           	lyrBuilder.setExtent(resampledExtent);

	            // Keys and values are copied unchanged, so feature tags keep pointing at the right
	            // entries without remapping.
	            lyrBuilder.addAllKeys(layer.getKeysList());
		        lyrBuilder.addAllValues(layer.getValuesList());

		        features = layer.getFeaturesList();
		        values  = layer.getValuesList();
			        
	            for (feature feature : features) {

	            	boolean skipFeature = false;
	        		// Tags come in (key index, value index) pairs, and an odd trailing tag is
	        		// ignored. A zoom value is divided by 10 before comparing, so 125 means level
	        		// 12. The feature is skipped when min/10 > actualLod or max/10 <= actualLod.
	        		if (minZoom != -1 || maxZoom != -1) {
		            	List<Integer> tags = feature.getTagsList();	        	
		            	for (int tagIdx = 0; tagIdx < tags.size() - 1; tagIdx+=2) {
		            		if (tags.get(tagIdx) == minZoom) {
		            			int valueIdx = tags.get(tagIdx+1);
		            			if (valueIdx < values.size()) {
		            				value = values.get(valueIdx);
		            				featureLod = -1;
		            				if (value.hasSintValue()) {
		            					featureLod = value.getSintValue();
		            				} else if (value.hasIntValue()) {
		            					featureLod = value.getIntValue();
		            				} else if (value.hasUintValue()) {
		            					featureLod = value.getUintValue();
		            				}
		            				if (featureLod > -1 && featureLod / 10 > actualLod) {
		            					skipFeature = true;
		            					break;
		            				}
		            			}
		            		} else if (tags.get(tagIdx) == maxZoom) {
		            			int valueIdx = tags.get(tagIdx+1);
		            			if (valueIdx < values.size()) {
		            				value = values.get(valueIdx);
		            				featureLod = -1;
		            				if (value.hasSintValue()) {
		            					featureLod = value.getSintValue();
		            				} else if (value.hasIntValue()) {
		            					featureLod = value.getIntValue();
		            				} else if (value.hasUintValue()) {
		            					featureLod = value.getUintValue();
		            				}
		            				if (featureLod > -1 && featureLod / 10 <= actualLod) {
		            					skipFeature = true;
		            					break;
		            				}
		            			}
		            		}
		            	}	            	
	            	}
	            	if (skipFeature)
	            		continue;
		        	
	            	geometries = feature.getGeometryList();
	            	List<Integer> clippedProtoGeom = null;
					// Geometry type numbers 1, 2 and 3 are point, line and polygon. Any other type
					// leaves clippedProtoGeom null, so the feature is dropped.
					if (feature.getType().getNumber() == 1) {

						List<Point2D> points = decodePoint(geometries, envForPoint);
						if (!points.isEmpty())
							clippedProtoGeom = encodePoints(points, tileOriginX, tileOriginY);
					} else if (feature.getType().getNumber() == 2) {

						Polyline poly = (Polyline) CLIP.execute(decodePolyline(geometries), env, null, null);
						if (poly != null && !poly.isEmpty())
							clippedProtoGeom = encodeMultiPath(poly, false, tileOriginX, tileOriginY);
					} else if (feature.getType().getNumber() == 3) {

						Polygon polygon = (Polygon) CLIP.execute(decodePolygon(geometries), env, null, null);
						if (polygon != null && !polygon.isEmpty()) {
							// Only multi-ring results are simplified after clipping, which fixes
							// ring order and orientation before encoding.
							if (polygon.getPathCount() > 1)
								polygon = (Polygon) SIMPLIFY.execute(polygon, null, false, null);
							clippedProtoGeom = encodeMultiPath(polygon, true, tileOriginX, tileOriginY);
						}
					}

					// Features left with no geometry after clipping are omitted. The id and type
					// are copied only when present.
					if (null != clippedProtoGeom) {
						fBuilder = feature.newBuilder();

						if (feature.hasId())
							fBuilder.setId(feature.getId());

						if (feature.hasType())
							fBuilder.setType(feature.getType());

						fBuilder.addAllTags(feature.getTagsList());
						fBuilder.addAllGeometry(clippedProtoGeom);
						
						lyrBuilder.addFeatures(fBuilder);
					}	
	            		
	            }
	            
	            // Layers left with no features are not written.
	            if (lyrBuilder.getFeaturesCount() > 0)
	            	tileBuilder.addLayers(lyrBuilder);	            
		    }

	        return tileBuilder.build().toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
	    } finally {
		    IOUtils.closeQuietly(inputTileStream);
	    }
	}
}
