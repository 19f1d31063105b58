/*
 * Runs ServiceResponseWorker directly to check how it picks a handler method and binds each
 * parameter. deliver builds a Service with fixed request headers, the request message {"id":7} and
 * an attachment, sets a response unless it is null, and runs the worker on the test thread.
 * Handler stores the bound arguments of whichever mapped method ran in received, or the Service in
 * fallback when no mapping matches, and the tests read those fields. JUnit builds a new instance,
 * and so a new Handler and ServiceEngine, for each test, so both fields start null.
 */
package appnet.hstp.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import appnet.hstp.Service;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceResponseHandler;
import appnet.hstp.USL;
import appnet.hstp.annotation.ServiceAttachment;
import appnet.hstp.annotation.ServiceEngineProperty;
import appnet.hstp.annotation.ServiceRequestHeader;
import appnet.hstp.annotation.ServiceRequestHeaders;
import appnet.hstp.annotation.ServiceRequestMessage;
import appnet.hstp.annotation.ServiceResponseException;
import appnet.hstp.annotation.ServiceResponseHeader;
import appnet.hstp.annotation.ServiceResponseHeaders;
import appnet.hstp.annotation.ServiceResponseMapping;
import appnet.hstp.annotation.ServiceResponseMessage;
import appnet.hstp.annotation.USLParameter;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceResponseWorkerTest {

    public static class Handler implements ServiceResponseHandler {

        /**
         * Arguments of the last mapped method that ran, in parameter order. A later deliver in the
         * same test overwrites them, or leaves them as they were when no mapped method runs.
         */
        Object[] received;
        Service fallback;

        /**
         * Uses every binding annotation at once; the tests read received by these positions.
         */
        @ServiceResponseMapping("orders/get")
        public void onOrder(@USLParameter("id") Integer id, @USLParameter("tag") String tag,
                @ServiceRequestHeader("trace") String trace, @ServiceRequestHeaders("x") ServiceHeaders x,
                @ServiceRequestMessage String request, @ServiceResponseHeader("status") Integer status,
                @ServiceResponseHeaders ServiceHeaders responseHeaders, @ServiceResponseMessage Map<?, ?> response,
                @ServiceEngineProperty("region") String region, @ServiceAttachment Object attachment) {
            received = new Object[] {id, tag, trace, x, request, status, responseHeaders, response, region, attachment};
        }

        /**
         * path is an alias of value. The request path /a/b is expected to match and /a/b/ not, so
         * the doubled slash collapses but a trailing request slash counts.
         */
        @ServiceResponseMapping(path = "a//b")
        public void onPath() {
            received = new Object[0];
        }

        /**
         * Several parameters can take the same response message, each converted to its own type.
         */
        @ServiceResponseMapping("decimal")
        public void onDecimal(@ServiceResponseMessage String text, @ServiceResponseMessage byte[] bytes,
                @ServiceResponseMessage Number number, @ServiceResponseMessage Double d,
                @ServiceResponseMessage Float f, @ServiceResponseMessage Boolean b) {
            received = new Object[] {text, bytes, number, d, f, b};
        }

        @ServiceResponseMapping("whole")
        public void onWhole(@ServiceResponseMessage Long l, @ServiceResponseMessage Integer i,
                @ServiceRequestMessage Map<?, ?> object) {
            received = new Object[] {l, i, object};
        }

        /**
         * With an exception parameter present, a failed conversion still runs the method, with
         * null for the unconverted value.
         */
        @ServiceResponseMapping("malformed")
        public void onMalformed(@ServiceResponseMessage Integer i, @ServiceResponseException Exception e) {
            received = new Object[] {i, e};
        }

        /**
         * Only ServiceHeaders parameters receive headers; the String parameter under
         * ServiceResponseHeaders is expected to be null.
         */
        @ServiceResponseMapping("headers")
        public void onHeaders(@ServiceRequestHeaders ServiceHeaders all,
                @ServiceResponseHeaders("status") String notHeaders) {
            received = new Object[] {all, notHeaders};
        }

        @ServiceResponseMapping("property")
        public void onProperty(@ServiceEngineProperty("limits") Map<?, ?> same,
                @ServiceEngineProperty("limits") String text, @ServiceEngineProperty("count") Integer converted) {
            received = new Object[] {same, text, converted};
        }

        @Override
        public void onResponse(Service service) {
            fallback = service;
        }
    }

    private final ServiceEngine engine = new ServiceEngine();
    private final Handler handler = new Handler();

    /**
     * Pairs consecutive arguments as name then value; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ServiceHeaders headers(String... namesAndValues) {
        ServiceHeaders headers = new ServiceHeaders();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            headers.addHeader(namesAndValues[i], namesAndValues[i + 1]);
        }
        return headers;
    }

    /**
     * Runs a worker for a request to the USL whose response, unless null, is the message.
     */
    private Service deliver(String usl, String response) {
        // x repeats so the x-filtered binding can be told from the full list. USL uses URI.create,
        // so an invalid locator fails here.
        Service service = new Service(new USL(usl), headers("trace", "t-1", "x", "1", "y", "2", "x", "3"),
                "{\"id\":7}".getBytes(), "attachment");
        // With null, setResponse is skipped and both response fields stay null, which is the
        // missing-response case.
        if (response != null) {
            service.setResponse(headers("status", "200"), response.getBytes());
        }
        // run executes on this thread, so the handler's fields are set when deliver returns.
        new ServiceResponseWorker(engine, service, handler).run();
        return service;
    }

    @Test
    void deliversBoundArgumentsToMappedMethod() {
        engine.setProperty("region", "eu-1");
        // tag=a%20b checks percent-decoding. id arrives as text and must be converted to Integer
        // 7.
        Service service = deliver("hstp://shop/orders/get?id=7&tag=a%20b", "{\"total\":3}");
        Object[] received = handler.received;
        assertArrayEquals(new Object[] {7, "a b", "t-1"}, new Object[] {received[0], received[1], received[2]});
        ServiceHeaders x = (ServiceHeaders) received[3];
        // The filtered headers hold only x pairs, first "1", and no y.
        assertArrayEquals(new String[] {"1", null}, new String[] {x.getHeader("x"), x.getHeader("y")});
        // A String parameter gets the request bytes as text, unparsed.
        assertEquals("{\"id\":7}", received[4]);
        assertEquals(200, received[5]);
        // All response headers are bound as the Service's own instance.
        assertSame(service.getResponseHeaders(), received[6]);
        // Map.of("total", 3) holds an Integer, so small JSON numbers must come out as Integer.
        assertEquals(Map.of("total", 3), received[7]);
        assertArrayEquals(new Object[] {"eu-1", "attachment"}, new Object[] {received[8], received[9]});
        // A matched mapping keeps onResponse from being called.
        assertNull(handler.fallback);
    }

    @Test
    void fallsBackToOnResponseWithoutMatchingMapping() {
        // orders/list has no mapping, so onResponse receives the Service itself.
        Service service = deliver("hstp://shop/orders/list", "{}");
        assertSame(service, handler.fallback);
        assertNull(handler.received);
    }

    @Test
    void matchesNormalisedMappingPathsExactly() {
        deliver("hstp://shop/a/b/", null);
        assertNull(handler.received);
        deliver("hstp://shop/a/b", null);
        assertArrayEquals(new Object[0], handler.received);
    }

    @Test
    void convertsMessageToParameterType() {
        // "12.50" goes unchanged to String and byte[], to Number as a BigDecimal keeping its
        // scale, to Double and Float as 12.5, and to Boolean as false.
        deliver("hstp://shop/decimal", "12.50");
        Object[] received = handler.received;
        assertEquals("12.50", received[0]);
        assertArrayEquals("12.50".getBytes(), (byte[]) received[1]);
        assertArrayEquals(new Object[] {new BigDecimal("12.50"), 12.5, 12.5f, false},
                new Object[] {received[2], received[3], received[4], received[5]});
        // "12" fits both Long and Integer. The request message {"id":7} is parsed for the Map
        // parameter.
        deliver("hstp://shop/whole", "12");
        assertArrayEquals(new Object[] {12L, 12, Map.of("id", 7)}, handler.received);
    }

    @Test
    void malformedMessageReachesExceptionParameterOrSkipsMethod() {
        // onWhole has no exception parameter, so the failed Long conversion skips the method and
        // received stays null.
        deliver("hstp://shop/whole", "x");
        assertNull(handler.received);
        deliver("hstp://shop/malformed", "x");
        // onMalformed has one, so it runs with null for the Integer and the NumberFormatException
        // passed in.
        assertNull(handler.received[0]);
        assertInstanceOf(NumberFormatException.class, handler.received[1]);
    }

    @Test
    void bindsHeadersOnlyToServiceHeadersParameters() {
        Service service = deliver("hstp://shop/headers", "");
        // The unfiltered request headers are the Service's own instance.
        assertArrayEquals(new Object[] {service.getRequestHeaders(), null}, handler.received);
    }

    @Test
    void passesThroughRendersOrConvertsEngineProperties() {
        Map<String, Integer> limits = Map.of("max", 3);
        engine.setProperty("limits", limits);
        engine.setProperty("count", "5");
        deliver("hstp://shop/property", null);
        // A property already of the parameter's type is passed as the same object. For a String
        // parameter the Map is written as JSON, and the text "5" is converted to Integer 5.
        assertSame(limits, handler.received[0]);
        assertArrayEquals(new Object[] {"{\"max\":3}", 5}, new Object[] {handler.received[1], handler.received[2]});
    }

    @Test
    void missingSourcesGiveNull() {
        // No query, no response and no region property are set in this test, so all bindings from
        // those sources are null. trace still comes from the request headers.
        deliver("hstp://shop/orders/get", null);
        Object[] received = handler.received;
        assertArrayEquals(new Object[] {null, null, "t-1", null, null, null, null},
                new Object[] {received[0], received[1], received[2], received[5], received[6], received[7], received[8]});
    }

}
