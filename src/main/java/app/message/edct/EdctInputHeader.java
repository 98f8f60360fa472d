/*
 * Carries the packet number, device mode and alarms that EdctFrameEncoder reads when building a
 * command frame.
 */
package app.message.edct;

import app.protocol.Message2;

public class EdctInputHeader implements Message2 {
	private int packetNum;
	private int devMode;
	private int alarms;
	public int getAlarms() {
		return alarms;
	}
	public int getDevMode() {
		return devMode;
	}
	public int getPacketNum() {
		return packetNum;
	}
}
