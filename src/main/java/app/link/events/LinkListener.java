/*
 * Connection that accepts and drops Callback objects; Callback declares no methods.
 */
package app.link.events;

import app.protocol.Connection;

public interface LinkListener extends Connection {
    void addCallback(Callback loader);
    void removeCallback(Callback loader);

    interface Callback {

    }
}
