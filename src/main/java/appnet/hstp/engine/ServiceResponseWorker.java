/*
 * Delivers a service's response to a handler as a Runnable. The constructor picks the handler's
 * public method whose ServiceResponseMapping path matches the request path. For each parameter it
 * records the one annotation that says where the value comes from, plus the slot for a
 * ServiceResponseException parameter. run fills the arguments from the USL, the request and
 * response headers and messages, engine properties and the attachment, converting through JSON
 * where needed, then invokes that method. With no match it calls onResponse instead, and every
 * error ends in a log entry rather than an exception out of run.
 */
package appnet.hstp.engine;

import appnet.hstp.Service;
import appnet.hstp.ServiceEngine;
import appnet.hstp.ServiceHeaders;
import appnet.hstp.ServiceResponseHandler;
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
import appnet.hstp.engine.util.JSON;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceResponseWorker implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceResponseWorker.class);

    private final ServiceEngine engine;
    private final Service service;
    private final ServiceResponseHandler handler;
    private final MethodInfo info;

    /**
     * Per-worker cache of the matched method, its parameter types, one source annotation per
     * parameter (null where none applies) and the exception slot, which is -1 when absent.
     */
    private static class MethodInfo {

        Method method;
        Class<?>[] _parameterTypes;
        Annotation[] _parameterAnnotations;
        int _responseExceptionPosition = -1;
    }

    public ServiceResponseWorker(ServiceEngine engine, Service service, ServiceResponseHandler handler) {
        this.engine = engine;
        this.service = service;
        this.handler = handler;
        // A null handler leaves info null, and run then does nothing.
        if (handler == null) {
            this.info = null;
            return;
        }
        // getMethods returns public methods, including inherited ones, in no specified order, so
        // if two mappings match the request path, the one chosen depends on that order.
        Method[] methods = handler.getClass().getMethods();
        MethodInfo info = new MethodInfo();
        String reqPath = service.getRequestUSL().getPath();
        // Pick the first handler method whose normalized mapping path equals the request path
        for (Method candidate : methods) {
            ServiceResponseMapping mapping;
            if ((mapping = candidate.getAnnotation(ServiceResponseMapping.class)) != null) {
                // Once a method is found, later annotated methods are skipped, although the loop
                // keeps iterating.
                if (info.method == null) {
                    HashSet<String> paths = new HashSet<>();
                    paths.addAll(Arrays.asList(mapping.value()));
                    paths.addAll(Arrays.asList(mapping.path()));
                    for (String path : paths) {
                        // Normalizes each mapping path before comparing: "orders//list" collapses
                        // to "orders/list" and then gains a leading slash to become
                        // "/orders/list". The request path is compared as it is.
                        while (path.contains("//")) {
                            path = path.replace("//", "/");
                        }
                        if (!path.startsWith("/")) {
                            path = "/" + path;
                        }
                        if (reqPath.equals(path)) {
                            info.method = candidate;
                            LOG.info("setServiceResponseDelegate({},{})", reqPath, candidate);
                            break;
                        }
                    }
                }
            }
        }
        if (info.method != null) {
            // Parameter metadata is read once here, so run only has to index into arrays.
            info._parameterTypes = info.method.getParameterTypes();
            Annotation[][] annotations = info.method.getParameterAnnotations();
            Annotation[] parameterAnnotations = new Annotation[annotations.length];
            for (int i = 0; i < annotations.length; i++) {
                Annotation[] annotationsAtIndex = annotations[i];
                for (Annotation annotation : annotationsAtIndex) {
                    // Annotations that run reads directly are kept as the parameter's source.
                    // Among the rest, header-collection annotations are kept only on
                    // ServiceHeaders parameters, ServiceResponseException only records its
                    // position, and all others are ignored.
                    if (!(annotation instanceof ServiceAttachment
                            || annotation instanceof ServiceRequestHeader
                            || annotation instanceof ServiceResponseHeader
                            || annotation instanceof ServiceEngineProperty
                            || annotation instanceof USLParameter
                            || annotation instanceof ServiceRequestMessage
                            || annotation instanceof ServiceResponseMessage)) {
                        if (annotation instanceof ServiceRequestHeaders
                                || annotation instanceof ServiceResponseHeaders) {
                            // A header-collection annotation on a parameter of another type is
                            // dropped with a warning, which leaves that parameter null at call
                            // time.
                            if (!info._parameterTypes[i].equals(ServiceHeaders.class)) {
                                LOG.warn("ignoreServiceHeaders({},{})", reqPath, info._parameterTypes[i]);
                                continue;
                            }
                        } else if (annotation instanceof ServiceResponseException) {
                            if (!info._parameterTypes[i].equals(Exception.class)) {
                                LOG.warn("ServiceResponseException parameter type must be java.lang.Exception");
                            } else {
                                // The exception slot never gets a source annotation; it stays null
                                // unless building the arguments fails in run.
                                info._responseExceptionPosition = i;
                            }
                            continue;
                        } else {
                            continue;
                        }
                    }
                    // If a parameter carries several accepted annotations, the last one in
                    // declaration order wins.
                    parameterAnnotations[i] = annotation;
                }
            }
            info._parameterAnnotations = parameterAnnotations;
            this.info = info;
        } else {
            // With no matching method, run falls back to the handler's onResponse.
            this.info = null;
        }
    }

    @Override
    public void run() {
        if (handler != null) {
            try {
                if (info == null) {
                    handler.onResponse(service);
                } else {
                    // Parameters without a source annotation, including the exception slot, are
                    // passed as null.
                    Object[] arguments = new Object[info._parameterTypes.length];
                    Class<?>[] parameterTypes = info._parameterTypes;
                    Annotation[] parameterAnnotations = info._parameterAnnotations;
                    try {
                        for (int i = 0; i < arguments.length; i++) {
                            Class<?> type = parameterTypes[i];
                            Annotation annotation;
                            if ((annotation = parameterAnnotations[i]) != null) {
                                if (annotation instanceof USLParameter) {
                                    // The USL parameter is passed as text to a String parameter;
                                    // for any other type it goes through JSON.fromJson with that
                                    // type.
                                    String value = service.getRequestUSL().getParameter(((USLParameter) annotation).value());
                                    if (type.equals(String.class)) {
                                        arguments[i] = value;
                                    } else {
                                        arguments[i] = JSON.fromJson(value, type);
                                    }
                                } else if (annotation instanceof ServiceRequestHeaders) {
                                    String name = ((ServiceRequestHeaders) annotation).value().trim();
                                    ServiceHeaders headers = service.getRequestHeaders();
                                    // A blank header name passes the whole request header set,
                                    // which may be null; a non-blank name passes the values under
                                    // that name, or null when there are no headers.
                                    if (name.isEmpty()) {
                                        arguments[i] = service.getRequestHeaders();
                                    } else {
                                        if (headers != null) {
                                            arguments[i] = headers.getHeaders(name);
                                        }
                                    }
                                } else if (annotation instanceof ServiceRequestHeader) {
                                    ServiceHeaders headers = service.getRequestHeaders();
                                    if (headers != null) {
                                        String name = ((ServiceRequestHeader) annotation).value().trim();
                                        if (type.equals(String.class)) {
                                            arguments[i] = headers.getHeader(name);
                                        } else {
                                            arguments[i] = JSON.fromJson(headers.getHeader(name), type);
                                        }
                                    }
                                } else if (annotation instanceof ServiceRequestMessage
                                        || annotation instanceof ServiceResponseMessage) {
                                    // ServiceResponseMessage takes the response body and
                                    // ServiceRequestMessage the request body. Text and number
                                    // cases decode the bytes with the platform default charset: a
                                    // body of "42" fills an Integer parameter with 42, while a
                                    // non-numeric body throws NumberFormatException. Primitive
                                    // parameters such as int match none of the boxed checks and go
                                    // to JSON.fromJson with the raw bytes.
                                    byte[] bytes = annotation instanceof ServiceResponseMessage ? service.getResponseMessage() : service.getRequestMessage();
                                    if (bytes != null) {
                                        if (type.equals(String.class)) {
                                            arguments[i] = new String(bytes);
                                        } else if (type.equals(byte[].class)) {
                                            arguments[i] = bytes;
                                        } else if (Number.class.equals(type)
                                                || BigDecimal.class.equals(type)) {
                                            arguments[i] = new BigDecimal(new String(bytes));
                                        } else if (Long.class.equals(type)) {
                                            arguments[i] = Long.parseLong(new String(bytes));
                                        } else if (Integer.class.equals(type)) {
                                            arguments[i] = Integer.parseInt(new String(bytes));
                                        } else if (Double.class.equals(type)) {
                                            arguments[i] = Double.parseDouble(new String(bytes));
                                        } else if (Float.class.equals(type)) {
                                            arguments[i] = Float.parseFloat(new String(bytes));
                                        } else if (Boolean.class.equals(type)) {
                                            arguments[i] = Boolean.parseBoolean(new String(bytes));
                                        } else {
                                            arguments[i] = JSON.fromJson(bytes, type);
                                        }
                                    }
                                } else if (annotation instanceof ServiceResponseHeader) {
                                    ServiceHeaders headers = service.getResponseHeaders();
                                    if (headers != null) {
                                        String name = ((ServiceResponseHeader) annotation).value().trim();
                                        if (type.equals(String.class)) {
                                            arguments[i] = headers.getHeader(name);
                                        } else {
                                            arguments[i] = JSON.fromJson(headers.getHeader(name), type);
                                        }
                                    }
                                } else if (annotation instanceof ServiceResponseHeaders) {
                                    String name = ((ServiceResponseHeaders) annotation).value().trim();
                                    ServiceHeaders headers = service.getResponseHeaders();
                                    // These are the same rules as for request headers: a blank
                                    // name passes the whole response header set.
                                    if (name.isEmpty()) {
                                        arguments[i] = service.getResponseHeaders();
                                    } else {
                                        if (headers != null) {
                                            arguments[i] = headers.getHeaders(name);
                                        }
                                    }
                                } else if (annotation instanceof ServiceEngineProperty) {
                                    String propertyName = ((ServiceEngineProperty) annotation).value();
                                    Object property;
                                    if ((property = engine.getProperty(propertyName)) != null) {
                                        // A property already assignable to the parameter type is
                                        // passed unchanged; otherwise a String parameter gets its
                                        // JSON text and any other type gets a JSON conversion.
                                        if (type.isAssignableFrom(property.getClass())) {
                                            arguments[i] = property;
                                        } else {
                                            if (type.equals(String.class)) {
                                                arguments[i] = JSON.toJson(property);
                                            } else {
                                                arguments[i] = JSON.convertTo(property, type);
                                            }
                                        }
                                    }
                                } else if (annotation instanceof ServiceAttachment) {
                                    // The attachment is passed whatever the parameter type; a
                                    // mismatch fails at invoke and is logged.
                                    arguments[i] = service.getAttachment();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // If building the arguments fails, the caught exception fills the
                        // exception slot. Arguments set before the failure are kept, later ones
                        // stay null, and the method is still invoked. Without a slot, the
                        // exception propagates to the outer catch and the method is not called.
                        if (info._responseExceptionPosition > -1) {
                            arguments[info._responseExceptionPosition] = e;
                        } else {
                            throw e;
                        }
                    }
                    // setAccessible lets a public method be invoked even when the handler's class
                    // is not public.
                    info.method.setAccessible(true);
                    info.method.invoke(handler, arguments);
                }
            } catch (Throwable t) {
                // Catching Throwable means reflection errors, conversion failures and exceptions
                // from the handler method itself are only logged, with the request USL and
                // handler, and never reach whoever runs this worker.
                LOG.error("onResponse({},{})", service.getRequestUSL(), handler, t);
            }
        }
    }

}
