/*
 * Fields for one EDC control request: EDCFrameFactory packs the header code and the two flags into
 * the header byte and writes ctrlCode as the control byte.
 */
package com.bosch.mtprotocol.glm100C.message.edc;

import app.protocol.Message2;

public class EDCOutputMessage implements Message2 {
	
	/**
	 * When encoded, the header code goes into a 6-bit field and each flag into a 1-bit field,
	 * while ctrlCode gets a full 8 bits.
	 */
	private int headerCode;
	private int flagTwo; 
	private int flagOne;
	private int ctrlCode;
	
	public int getHeaderCode() {
		return headerCode;
	}
	
	public int getFlagTwo() {
		return flagTwo;
	}
	
	public int getCtrlCode() {
		return ctrlCode;
	}
	
	public int getFlagOne() {
		return flagOne;
	}
	
	public void setHeaderCode(int headerCode) {
		this.headerCode = headerCode;
	}
	
	public void setFlagOne(int flagOne) {
		this.flagOne = flagOne;
	}
}
