/*
 * Contract for a protocol handler bound to a Connection through attach, which sends Message2
 * objects, hands frames to FrameVisitor callbacks, and can be reset or destroyed.
 */
package app.protocol;

public interface ProtocolHandler {

    public interface FrameVisitor
    {
        public void visit(Marker frame);
    }

    public interface Marker{}

    public void receiveFrame(FrameVisitor visitor);

    public void attach(Connection connection);

    public void sendMessage(Message2 message);

    public void setRetries(int retries);

    public void destroy();

    public void sendFrame(FrameVisitor visitor);

    public void reset();
}
