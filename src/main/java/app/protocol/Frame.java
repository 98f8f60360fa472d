/*
 * Contract for one wire frame: a kind byte and its serialized bytes.
 */
package app.protocol;

/**
 * One wire frame: its command kind and the payload bytes written into it.
 */
public interface Frame {
    byte getKind();

    byte[] toBytes();
}
