/*
 * Holds every value EdctInputDecoder extracts from a frame. The values are set field by field
 * through the setters and shown only through toString.
 */
package app.message.edct;

import app.protocol.Message2;

public class EdctInputMessage implements Message2 {
/**
 * The first seven ints take their values from bit fields in the frame's first two bytes; measId
 * and the three floats come from the int and float reads that follow.
 */
private int packetNum;	
private int devMode;      
private int reserved;	
private int alarms;	  
private int warnAmbTemp;	
private int warnHumidity;   
private int warnDewPoint;	
private int measId;
private float result;
private float comp1;	
private float comp2;	
	public void setAlarms(int alarms) {
		this.alarms = alarms;
	}public void setComp1(float comp1) {
		this.comp1 = comp1;
	}
	public void setComp2(float comp2) {
		this.comp2 = comp2;
	}
	public void setDevMode(int devMode) {
		this.devMode = devMode;
	}
	public void setMeasId(int measId) {
		this.measId = measId;
	}
	public void setPacketNum(int packetNum) {
		this.packetNum = packetNum;
	}
	public void setReserved(int reserved) {
		this.reserved = reserved;
	}
	public void setResult(float result) {
		this.result = result;
	}
	public void setWarnAmbTemp(int warnAmbTemp) {
		this.warnAmbTemp = warnAmbTemp;
	}
	public void setWarnDewPoint(int warnDewPoint) {
		this.warnDewPoint = warnDewPoint;
	}
	public void setWarnHumidity(int warnHumidity) {
		this.warnHumidity = warnHumidity;
	}
	/**
	 * Output format only: devMode is listed before packetNum, and some labels, such as measID,
	 * differ from the field names.
	 */
	@Override
	public String toString() {
		return "EDCTInputMessage [devMode=" + devMode + ", packetNum="
				+ packetNum + " reserved=" + reserved + ", alarms=" + alarms
				+ ", warnAmbTemp=" + warnAmbTemp + ", warnHumidity="
				+ warnHumidity + ", warnDewPoint=" + warnDewPoint
				+ ", measID=" + measId + ", result=" + result + ", comp1="
				+ comp1 + ", comp2=" + comp2 + "]";
	}
}
