/*
 * Checks ServiceSpec's delegate selection. Peers are chosen in turn before any router, routers
 * only when no peer is left, and null when both pools are empty. Delegates are registered under
 * version 1. Removal either by version and pool, or from every pool with one call, takes them out
 * of selection.
 */
package appnet.hstp.engine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServiceSpecTest {

    private final ServiceSpec spec = new ServiceSpec("orders");
    private final RemoteServiceEngineDelegate peer1 = new RemoteServiceEngineDelegate();
    private final RemoteServiceEngineDelegate peer2 = new RemoteServiceEngineDelegate();
    private final RemoteServiceEngineDelegate router1 = new RemoteServiceEngineDelegate();
    private final RemoteServiceEngineDelegate router2 = new RemoteServiceEngineDelegate();

    @Test
    void selectsPeersInTurnBeforeRouters() {
        spec.addRouterServiceEngineDelegate(1, router1);
        spec.addRouterServiceEngineDelegate(1, router2);
        spec.addPeerServiceEngineDelegate(1, peer1);
        spec.addPeerServiceEngineDelegate(1, peer2);
        // Peers alternate in insertion order. The router turn does not advance while a peer is
        // chosen, so routers later start again from router1.
        assertSame(peer1, spec.select());
        assertSame(peer2, spec.select());
        assertSame(peer1, spec.select());
        spec.removePeerServiceEngineDelegate(1, peer1);
        spec.removePeerServiceEngineDelegate(1, peer2);
        assertSame(router1, spec.select());
        assertSame(router2, spec.select());
    }

    @Test
    void removedDelegatesAreNoLongerSelected() {
        assertNull(spec.select());
        spec.addRouterServiceEngineDelegate(1, router1);
        spec.addPeerServiceEngineDelegate(1, peer1);
        spec.addRouterServiceEngineDelegate(1, peer1);
        // peer1 is both peer and router. One call removes it from both pools and returns true; a
        // second call finds nothing and returns false.
        assertTrue(spec.removeRemoteServiceEngineDelegate(peer1));
        assertFalse(spec.removeRemoteServiceEngineDelegate(peer1));
        assertSame(router1, spec.select());
        spec.removeRouterServiceEngineDelegate(1, router1);
        assertNull(spec.select());
    }

}
