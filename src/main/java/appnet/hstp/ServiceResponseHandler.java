package appnet.hstp;

/**
 * Receives a service's response when none of its ServiceResponseMapping methods matches.
 */
public interface ServiceResponseHandler {

    void onResponse(Service service);

}
