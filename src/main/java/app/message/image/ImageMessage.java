/*
 * Holds one image block. The setters fill in the two header numbers, the data bytes and the empty
 * flag. toString prints them with the data's length, which is 0 when no data was set.
 */
package app.message.image;

import app.protocol.Message2;

/**
 * One block of image data with the two header values that precede it; empty when only the header
 * came.
 */
public class ImageMessage implements Message2 {
	private int firstHeaderValue;
	private int secondHeaderValue;
	private byte[] data;
	private boolean empty;

	public void setFirstHeaderValue(int firstHeaderValue) {
		this.firstHeaderValue = firstHeaderValue;
	}

	public void setSecondHeaderValue(int secondHeaderValue) {
		this.secondHeaderValue = secondHeaderValue;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	@Override
	public String toString() {
		return "ImageMessage [header=" + firstHeaderValue + "," + secondHeaderValue + ", length="
				+ (data == null ? 0 : data.length) + ", empty=" + empty + "]";
	}
}
