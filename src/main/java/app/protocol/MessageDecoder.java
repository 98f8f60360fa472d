/*
 * Turns one received Frame into its typed Message2 counterpart.
 */
package app.protocol;

public interface MessageDecoder {
    Message2 decode(Frame frame);
}
