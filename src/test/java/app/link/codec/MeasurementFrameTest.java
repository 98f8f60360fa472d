/*
 * Round-trips measurement frames between the protocol library's message classes and PacketWriter
 * and PacketParser. A request is encoded to bytes, a response is fed byte by byte and decoded, and
 * a damaged response is refused.
 */
package app.link.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bosch.mtprotocol.glm100C.message.FrameFactoryImpl;
import com.bosch.mtprotocol.glm100C.message.edc.EDCInputMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCMessageFactory;
import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;

import java.util.Arrays;

import org.junit.Test;

public class MeasurementFrameTest {
	// C0 55 10: request frame, EDC command, 16 bytes: reference edge 1, laser on, id 7, 2.345 m
	private static final byte[] MEASUREMENT = {(byte) 0xC0, 0x55, 0x10, 0x01, 0x01, 0x07, 0x00,
			(byte) 0x7B, 0x14, 0x16, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0x3A};

	private static PacketParser parse(byte[] bytes) {
		// Bytes are fed one at a time, so the parser must build the frame up across calls in the
		// 64-byte buffer it was given.
		PacketParser parser = new PacketParser(new byte[64], 64);
		for (byte b : bytes) {
			parser.feed(b);
		}
		return parser;
	}

	@Test
	public void encodesMeasurementRequest() {
		EDCOutputMessage request = new EDCOutputMessage();
		request.setFlagOne(1);
		byte[] buffer = new byte[64];
		// encode writes into buffer and returns how many bytes it used, so only that prefix is
		// compared.
		int length = new PacketWriter(new FrameFactoryImpl().encode(request)).encode(buffer);
		assertArrayEquals(new byte[] {(byte) 0xC0, 0x55, 0x02, 0x01, 0x00, 0x1A}, Arrays.copyOf(buffer, length));
	}

	@Test
	public void decodesMeasurementResponse() {
		EDCInputMessage message = (EDCInputMessage) new EDCMessageFactory().decode(parse(MEASUREMENT).getPacket());
		assertEquals(2.345f, message.getResult(), 0f);
	}

	@Test
	public void rejectsBadChecksum() {
		byte[] damaged = MEASUREMENT.clone();
		// Flipping one bit keeps the frame's length but breaks its checksum, so the parser reports
		// error code 3 and returns no packet.
		damaged[7] ^= 0x10;
		PacketParser parser = parse(damaged);
		assertFalse(parser.isComplete());
		assertEquals(3, parser.getErrorCode());
		assertNull(parser.getPacket());
	}
}
