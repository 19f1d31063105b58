/*
 * Holds a named service's delegates in a single version entry, created as version 0, which every
 * add and remove here updates through its peer and router pools; select leaves the choice of
 * delegate to that entry.
 */
package appnet.hstp.engine;

class ServiceSpec {

    String _name;
    /**
     * Created once and never replaced, so the pools it holds last for the whole lifetime of the
     * spec.
     */
    final ServiceVersionSpec _lastVersion;

    ServiceSpec(String name) {
        _name = name;
        _lastVersion = new ServiceVersionSpec(0);
    }

    ServiceEngineDelegate select() {
        return _lastVersion.select();
    }

    void addPeerServiceEngineDelegate(int version, RemoteServiceEngineDelegate delegate) {
        _lastVersion._peerPool.add(delegate);
    }

    void removePeerServiceEngineDelegate(int version, RemoteServiceEngineDelegate delegate) {
        _lastVersion._peerPool.remove(delegate);
    }

    void addRouterServiceEngineDelegate(int version, RemoteServiceEngineDelegate delegate) {
        _lastVersion._routerPool.add(delegate);
    }

    void removeRouterServiceEngineDelegate(int version, RemoteServiceEngineDelegate delegate) {
        _lastVersion._routerPool.remove(delegate);
    }

    boolean removeRemoteServiceEngineDelegate(RemoteServiceEngineDelegate delegate) {
        // Non-short-circuit, so a delegate in both pools is removed from both.
        return _lastVersion._peerPool.remove(delegate) | _lastVersion._routerPool.remove(delegate);
    }

}
