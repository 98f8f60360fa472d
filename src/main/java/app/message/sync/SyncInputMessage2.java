/*
 * Holds the five values SyncInputDecoder reads from a sync frame; they are written through setters
 * and exposed only in toString.
 */
package app.message.sync;

import app.protocol.Message2;

public class SyncInputMessage2 implements Message2 {
private int pixelsX;
private int pixelsY;
private int imageSize;
private int maxBlockSize;
private int measId;
	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}
	public void setMaxBlockSize(int maxBlockSize) {
		this.maxBlockSize = maxBlockSize;
	}
	public void setMeasId(int measId) {
		this.measId = measId;
	}
	public void setPixelsX(int numberPixelsX) {
		this.pixelsX = numberPixelsX;
	}
	public void setPixelsY(int numberPixelsY) {
		this.pixelsY = numberPixelsY;
	}
	/**
	 * Some labels differ from the field names, for example measID and Max Size Data Block.
	 */
	@Override
	public String toString() {
		 return "SyncInputMessage [measID="+measId+", pixelsX="+pixelsX+", pixelsY="+pixelsY+
		 ", Image Size="+imageSize+", Max Size Data Block="+maxBlockSize+"]";
	}
}
