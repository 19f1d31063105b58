package appnet.hstp.engine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class ServiceVersionSpec {

    final int _version;
    final List<RemoteServiceEngineDelegate> _peerPool = new CopyOnWriteArrayList<>();
    final List<RemoteServiceEngineDelegate> _routerPool = new CopyOnWriteArrayList<>();
    private final AtomicInteger _peerTurn = new AtomicInteger();
    private final AtomicInteger _routerTurn = new AtomicInteger();

    ServiceVersionSpec(int version) {
        _version = version;
    }

    /**
     * The next peer in turn; the next router when there is no peer; null when there is neither.
     */
    ServiceEngineDelegate select() {
        ServiceEngineDelegate delegate = next(_peerPool, _peerTurn);
        return delegate != null ? delegate : next(_routerPool, _routerTurn);
    }

    private static ServiceEngineDelegate next(List<RemoteServiceEngineDelegate> pool, AtomicInteger turn) {
        // A snapshot, so a delegate removed meanwhile cannot shift the index out of range.
        ServiceEngineDelegate[] delegates = pool.toArray(new ServiceEngineDelegate[0]);
        return delegates.length == 0 ? null : delegates[Math.floorMod(turn.getAndIncrement(), delegates.length)];
    }

}
