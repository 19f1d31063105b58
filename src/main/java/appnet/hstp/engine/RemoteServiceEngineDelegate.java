package appnet.hstp.engine;

/**
 * A delegate for a remote engine. It has no members, since no line calls any.
 */
public class RemoteServiceEngineDelegate implements ServiceEngineDelegate {
}
