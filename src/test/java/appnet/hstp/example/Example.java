/*
 * Walks through delivering responses. main builds one ServiceEngine with a region property and
 * shared request headers. For each of two USLs it creates a Service, sets the same JSON order as
 * its response, and runs a ServiceResponseWorker on the calling thread. orders/get matches
 * onOrder, whose parameters are bound from the query, a header, the parsed response, the engine
 * property and the attachment. orders/list has no mapping and reaches onResponse. Finally main
 * prints the schema that ServiceRequestSchemaGenerator derives from onOrder's parameters.
 */
package appnet.hstp.example;

import appnet.hstp.Service;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.USL;
import appnet.hstp.annotation.ServiceAttachment;
import appnet.hstp.annotation.ServiceEngineProperty;
import appnet.hstp.annotation.ServiceRequestHeader;
import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.ServiceRequestSchema;
import appnet.hstp.annotation.ServiceResponseMapping;
import appnet.hstp.annotation.ServiceResponseMessage;
import appnet.hstp.annotation.USLParameter;
import appnet.hstp.engine.ServiceRequestSchemaGenerator;
import appnet.hstp.engine.ServiceResponseWorker;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Delivers an order service's response to a mapped method and to onResponse, then prints the
 * schema of the mapped method's parameters.
 */
public class Example {

    /**
     * value and description become the schema description of the Order parameter.
     */
    @ServiceRequestMessage(value = "Order", description = "An order of a shop")
    public static class Order {

        @ServiceRequestSchema(description = "Order number", minimum = 1, required = true)
        public int number;

        /**
         * Has no ServiceRequestSchema, yet it is still filled from the response and written in the
         * schema as a string array.
         */
        public List<String> items;
    }

    public static class OrderHandler implements ServiceResponseHandler {

        @ServiceResponseMapping("orders/get")
        public void onOrder(@USLParameter("id") Integer id, @USLParameter("tag") String tag,
                @ServiceRequestHeader("trace") String trace, @ServiceResponseMessage Order order,
                @ServiceEngineProperty("region") String region, @ServiceAttachment Object attachment) {
            // A Service without a response would bind order to null, as the worker tests show, so
            // order.number would throw here.
            System.out.printf("onOrder id=%d tag=%s trace=%s order=%d %s region=%s attachment=%s%n",
                    id, tag, trace, order.number, order.items, region, attachment);
        }

        @Override
        public void onResponse(Service service) {
            System.out.println("onResponse " + service.getRequestUSL());
        }
    }

    public static void main(String[] args) throws Exception {
        ServiceEngine engine = new ServiceEngine();
        engine.setProperty("region", "eu-1");
        ServiceHeaders headers = new ServiceHeaders();
        headers.addHeader("trace", "t-42");
        for (String usl : new String[] {"hstp://shop/orders/get?id=7&tag=a%20b", "hstp://shop/orders/list"}) {
            // No parameter binds the request message, so null is passed. "session-1" is the
            // attachment that onOrder prints.
            Service service = new Service(new USL(usl), headers, null, "session-1");
            service.setResponse(new ServiceHeaders(),
                    "{\"number\":7,\"items\":[\"pen\",\"ink\"]}".getBytes(StandardCharsets.UTF_8));
            new ServiceResponseWorker(engine, service, new OrderHandler()).run();
        }
        // getMethod needs onOrder's exact parameter types in order. Any change to that signature
        // must be mirrored here, or NoSuchMethodException is thrown.
        System.out.println(ServiceRequestSchemaGenerator.getMethodParametersSchema(
                OrderHandler.class.getMethod("onOrder", Integer.class, String.class, String.class, Order.class,
                        String.class, Object.class)));
    }

}
