package appnet.hstp.engine;

/**
 * An engine that a service's calls can be handed to.
 */
public interface ServiceEngineDelegate {
}
