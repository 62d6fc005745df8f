package unnamed;

/**
 * Sends a protocol command to the server.
 */
public interface SendMedia {
    public void send(ProtocolCommand command);
}
