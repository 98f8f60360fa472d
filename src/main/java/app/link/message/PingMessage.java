/*
 * Stateless marker type for ProtocolHandler, with no fields or methods.
 */
package app.link.message;

import app.protocol.ProtocolHandler;

public class PingMessage implements ProtocolHandler.Marker {
}
