/*
 * Turns one typed Message2 into a Frame for sending.
 */
package app.protocol;

public interface MessageEncoder {
    Frame encode(Message2 message);
}
