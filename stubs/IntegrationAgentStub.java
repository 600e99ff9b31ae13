/*
 * A plain stand-in for an APEX integration agent, the outside server that runs the actions of the
 * integration services. It is not the agent: it answers the mobile gateway's SOAP 1.1
 * IntegrationServiceRequest (actionName, params as XStream map XML, apia_password) by echoing it back.
 * A wrong password gets a SOAP fault; otherwise the IntegrationServiceRequestResponse holds one XStream
 * map with the action name (key "actionName") and each parameter entry as it was received.
 *
 * JDK only:  java stubs/IntegrationAgentStub.java [port [keystore keystorePassword]]
 * The port defaults to the one of the sample agent (8091); with a keystore (PKCS12 or JKS) it serves https.
 * The agent password is the system property agent.password, by default the sample agent's.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IntegrationAgentStub {

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String SCHEMA_NS = "http://www.telviro.com/webservices/schema";
	private static final String PASSWORD = System.getProperty("agent.password", "agent-secret");

	public static void main(String[] args) throws Exception {

		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		InetSocketAddress address = new InetSocketAddress("localhost", port);
		HttpServer server;
		if (args.length > 2) {
			KeyStore keyStore = KeyStore.getInstance(args[1].endsWith(".jks") ? "JKS" : "PKCS12");
			try (InputStream in = new FileInputStream(args[1])) {
				keyStore.load(in, args[2].toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, args[2].toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/", IntegrationAgentStub::handle);
		server.start();
		System.out.println("Integration agent stand-in listening on " + (args.length > 2 ? "https" : "http") + "://localhost:" + port + "/");
	}

	private static void handle(HttpExchange exchange) {

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request;
			try (InputStream in = exchange.getRequestBody()) {
				request = factory.newDocumentBuilder().parse(in);
			}
			String action = text(request, "actionName");
			if (PASSWORD.equals(text(request, "apia_password")) == false) {
				fault(exchange, "Client", "Invalid agent password");
				return;
			}
			StringBuilder map = new StringBuilder("<map><entry><string>actionName</string><string>")
					.append(escape(action)).append("</string></entry>");
			Element params = (Element)request.getElementsByTagNameNS(SCHEMA_NS, "params").item(0);
			for (Node entry = params == null ? null : params.getFirstChild(); entry != null; entry = entry.getNextSibling()) {
				if (entry instanceof Element)
					map.append(serialize(entry));
			}
			map.append("</map>");
			reply(exchange, 200, "<ap:IntegrationServiceRequestResponse xmlns:ap=\"" + SCHEMA_NS + "\">" + map
					+ "</ap:IntegrationServiceRequestResponse>");
		}
		catch (Exception e) {
			try {
				fault(exchange, "Server", String.valueOf(e));
			}
			catch (Exception ignored) {
				exchange.close();
			}
		}
	}

	private static String text(Document document, String localName) {

		Node node = document.getElementsByTagNameNS(SCHEMA_NS, localName).item(0);
		return node == null ? null : node.getTextContent();
	}

	private static String serialize(Node node) throws Exception {

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}

	private static String escape(String text) {

		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void fault(HttpExchange exchange, String code, String message) throws Exception {

		reply(exchange, 500, "<soapenv:Fault><faultcode>soapenv:" + code + "</faultcode><faultstring>"
				+ escape(message) + "</faultstring></soapenv:Fault>");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws Exception {

		byte[] envelope = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
				+ "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, envelope.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(envelope);
		}
	}
}
