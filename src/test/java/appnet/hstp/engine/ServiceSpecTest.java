package appnet.hstp.engine;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ServiceSpecTest {

    private final ServiceSpec spec = new ServiceSpec("orders");
    private final RemoteServiceEngineDelegate peer1 = new RemoteServiceEngineDelegate();
    private final RemoteServiceEngineDelegate peer2 = new RemoteServiceEngineDelegate();
    private final RemoteServiceEngineDelegate router = new RemoteServiceEngineDelegate();

    @Test
    void selectsPeersInTurnBeforeRouters() {
        spec.addRouterServiceEngineDelegate(1, router);
        spec.addPeerServiceEngineDelegate(1, peer1);
        spec.addPeerServiceEngineDelegate(1, peer2);
        assertSame(peer1, spec.select());
        assertSame(peer2, spec.select());
        assertSame(peer1, spec.select());
        spec.removePeerServiceEngineDelegate(1, peer1);
        spec.removePeerServiceEngineDelegate(1, peer2);
        assertSame(router, spec.select());
    }

}
