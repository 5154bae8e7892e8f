/*
 * Carries where a cached tile lives and how to read it: the file path, a start offset and record
 * length for a byte range, and a content type. Setters return this so a descriptor can be built in
 * one chained expression.
 */
package com.esri.client.app.mapserver;

public class TileDescriptor {

	private long tileStart;
	/**
	 * Set to -1 for blank or missing images, which are sent as whole files.
	 */
	private long recordLength;
	private String contentType;
	private String tilePath;
	
	public TileDescriptor setTileStart(long tileStart) {
		this.tileStart = tileStart;
		return this;
	}
	
	public long getTileStart() {
		return tileStart;
	}
	
	public TileDescriptor setRecordLength(long recordLength) {
		this.recordLength = recordLength;
		return this;
	}
	
	public long getRecordLength() {
		return recordLength;
	}
	
	public TileDescriptor setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public TileDescriptor setTilePath(String tilePath) {
		this.tilePath = tilePath;
		return this;
	}
	
	public String getTilePath() {
		return tilePath;
	}
	
	
	public String toString() {
		return "Tile Descripter [ Tile Start: " + tileStart + ", Tile End: " + recordLength + ". Content-Type: " + contentType + " ]";
	}
}
