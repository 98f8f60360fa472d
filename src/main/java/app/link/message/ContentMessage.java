/*
 * Marker message wrapping one Message2, which only the constructor sets and getContent returns.
 */
package app.link.message;

import app.protocol.Message2;
import app.protocol.ProtocolHandler;

public class ContentMessage implements ProtocolHandler.Marker {
    private Message2 content;

    public ContentMessage(Message2 content) {
        this.content = content;
    }

    public Message2 getContent() {
        return content;
    }
}
