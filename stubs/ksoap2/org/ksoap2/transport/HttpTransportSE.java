/*
 * Stand-in for ksoap2-android's HttpTransportSE: posts a SOAP 1.1 envelope over
 * java.net.HttpURLConnection and parses the reply into SoapObject / SoapPrimitive trees.
 * Connection failures reach the caller as java.net's own exceptions.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * This returns nothing, whereas ksoap2-android's call returns the response headers as a List.
     * The request is also written by hand, without the xsi type attributes that ksoap2's
     * serializer adds by default.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope,
                     List<HeaderProperty> headers) throws IOException {
        SoapObject request = (SoapObject) envelope.bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(SOAP_ENV).append("\"><soap:Body>")
                .append('<').append(request.getName()).append(" xmlns=\"")
                .append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            Object value = request.getProperty(i);
            xml.append('<').append(request.getPropertyName(i)).append('>')
                    .append(escape(value == null ? "" : value.toString()))
                    .append("</").append(request.getPropertyName(i)).append('>');
        }
        xml.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            if (headers != null) {
                for (HeaderProperty header : headers) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            byte[] reply;
            try (InputStream stream = in) {
                reply = stream.readAllBytes();
            }
            envelope.bodyIn = parse(reply, status);
        } finally {
            connection.disconnect();
        }
    }

    private static Object parse(byte[] reply, int status) throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("HTTP " + status + ": unreadable reply", e);
        }
        Element soapBody = firstChild(root);
        Element content = soapBody == null ? null : firstChild(soapBody);
        if (content == null) {
            throw new IOException("HTTP " + status + ": empty SOAP body");
        }
        if ("Fault".equals(content.getLocalName()) && SOAP_ENV.equals(content.getNamespaceURI())) {
            Element faultString = null;
            for (Node n = content.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && "faultstring".equals(n.getLocalName())) {
                    faultString = (Element) n;
                }
            }
            return new SoapFault(faultString == null ? "SOAP fault" : faultString.getTextContent());
        }
        return toSoap(content);
    }

    /** An element with child elements, or none at all, is a SoapObject; text only is a primitive. */
    private static Object toSoap(Element element) {
        if (firstChild(element) == null && !element.getTextContent().isEmpty()) {
            return new SoapPrimitive(element.getTextContent());
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                object.addProperty(n.getLocalName(), toSoap((Element) n));
            }
        }
        return object;
    }

    private static Element firstChild(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
