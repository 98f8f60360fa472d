package app.protocol;

/**
 * A typed protocol message; encoders turn it into a Frame and decoders build it from one.
 */
public interface Message2 {
}
