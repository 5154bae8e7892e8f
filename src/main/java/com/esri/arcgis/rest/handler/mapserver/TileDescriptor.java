/*
 * Holds what is known about one cached tile: the position and length of its record, its HTTP
 * content headers, its path and last-modified time, and optionally an open FileChannel or an
 * InputStream to read it from. The setters for tileStart, recordLength, contentType and tilePath
 * return this so they can be chained, while the other setters return nothing.
 */
package com.esri.arcgis.rest.handler.mapserver;

import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * Representation of an image tile. Internally used to store information about an image tile.
 */
public class TileDescriptor {
	/**
	 * Both default to 0 until set; toString prints recordLength under the label "Tile End".
	 */
	private long tileStart;
	private long recordLength;

	private String contentType;
	private String contentEncoding;
	private String contentDisposition;
	private String tilePath;

	/**
	 * Kept as a primitive, so the boxed getter never returns null, and passing null to
	 * setTileLastModified throws a NullPointerException on unboxing.
	 */
	private long tileLastModified = 0L;
	/**
	 * Only the FileChannel constructor assigns this, and no setter exists, so getTileBundle
	 * returns null for instances built with the no-arg constructor.
	 */
	private FileChannel file = null;

	private InputStream inputStream = null;


	public TileDescriptor() {

	}
	
	public TileDescriptor(FileChannel bundle) {
		this.file = bundle;
	}

	public TileDescriptor setTileStart(long tileStart) {
		this.tileStart = tileStart;
		return this;
	}

	public long getTileStart() {
		return this.tileStart;
	}

	public Long getTileLastModified() {
		return this.tileLastModified;
	}

	public void setTileLastModified( Long tileLastModified ) {
		this.tileLastModified = tileLastModified;
	}

	public TileDescriptor setRecordLength(long recordLength) {
		this.recordLength = recordLength;
		return this;
	}

	public long getRecordLength() {
		return this.recordLength;
	}

	public TileDescriptor setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public String getContentType() {
		return this.contentType;
	}

	public String getContentEncoding() {
		return this.contentEncoding;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}

	public String getContentDisposition() {
		return this.contentDisposition;
	}

	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	public TileDescriptor setTilePath(String tilePath) {
		this.tilePath = tilePath;
		return this;
	}

	public String getTilePath() {
		return this.tilePath;
	}

	public FileChannel getTileBundle() {
		return file;
	}
	
	@Override
	public String toString() {
		return "Tile Descripter [ Tile Start: " + tileStart + ", Tile End: " + recordLength + ". Content-Type: " + contentType + " ]";
	}

	/**
	 * Stays null until setInputStream is called.
	 */
	public InputStream getInputStream() {
		return this.inputStream;
	}

	public void setInputStream( InputStream inputStream ) {
		this.inputStream = inputStream;
	}
}
