/*
 * Another stateless ProtocolHandler marker, with no fields or methods of its own.
 */
package app.link.message;

import app.protocol.ProtocolHandler;

public class StubMessage implements ProtocolHandler.Marker {
}
