/*
 * Encodes a GclDevInfoOutputMessage as a CommandPacket with command value 192 and kind 70,
 * carrying the sub-command as a single payload byte; any other message type is rejected with
 * IllegalArgumentException.
 */
package app.protocol.messages.gcldevinfo;

import app.field.base.BitField;
import app.field.base.FieldBase;
import app.link.codec.CommandPacket;
import app.protocol.Frame;
import app.protocol.Message2;
import app.protocol.MessageEncoder;

public class GclDevInfoFrameFactory implements MessageEncoder {
	class GclDevInfoPayload extends FieldBase {
        /**
         * A single 8-bit field fills the whole payload byte returned by getByte.
         */
        public BitField subCommand = new BitField(this, 8);
	}
	
	@Override
	public Frame encode (Message2 message) {
		// A null message fails this check too.
		if (!(message instanceof GclDevInfoOutputMessage)) {
            throw new IllegalArgumentException("Can't create MtFrame from "
                    + message);
        }
		
		GclDevInfoOutputMessage gclDevInfoMessage = (GclDevInfoOutputMessage) message;
		
		CommandPacket gclDevInfo = new CommandPacket(255);
		
		gclDevInfo.setCommandValue(192);
        gclDevInfo.setKind((byte) 70);
        
        GclDevInfoPayload gclDevPayload = new GclDevInfoPayload();
        gclDevPayload.subCommand.setValue(gclDevInfoMessage.getSubCommand());
        gclDevInfo.writeByte(gclDevPayload.getByte());
        return gclDevInfo;
	}
	
	
}
