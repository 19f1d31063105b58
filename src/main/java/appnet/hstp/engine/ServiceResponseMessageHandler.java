/*
 * Callback that receives a response status code and its message text.
 */
package appnet.hstp.engine;

public interface ServiceResponseMessageHandler {

    void respond(int status, String message);

}
