/*
 * Carries one service call from request to response. The request locator, headers, message and an
 * attachment the engine does not interpret are fixed at construction. The response headers and
 * message stay null until setResponse fills them. Response workers read both halves through the
 * getters.
 */
package appnet.hstp;

/**
 * One call of a service: its request and, once set, its response.
 */
public class Service {

    private final USL requestUSL;
    private final ServiceHeaders requestHeaders;
    /**
     * The array itself is stored and returned, so a caller who changes it changes this service's
     * message.
     */
    private final byte[] requestMessage;
    private final Object attachment;
    private ServiceHeaders responseHeaders;
    private byte[] responseMessage;

    public Service(USL requestUSL, ServiceHeaders requestHeaders, byte[] requestMessage, Object attachment) {
        this.requestUSL = requestUSL;
        this.requestHeaders = requestHeaders;
        this.requestMessage = requestMessage;
        this.attachment = attachment;
    }

    /**
     * Each call overwrites both response fields together. Without any call, both response getters
     * return null, which the worker tests treat as a missing response.
     */
    public void setResponse(ServiceHeaders responseHeaders, byte[] responseMessage) {
        this.responseHeaders = responseHeaders;
        this.responseMessage = responseMessage;
    }

    public USL getRequestUSL() {
        return requestUSL;
    }

    public ServiceHeaders getRequestHeaders() {
        return requestHeaders;
    }

    public byte[] getRequestMessage() {
        return requestMessage;
    }

    public Object getAttachment() {
        return attachment;
    }

    public ServiceHeaders getResponseHeaders() {
        return responseHeaders;
    }

    public byte[] getResponseMessage() {
        return responseMessage;
    }

}
