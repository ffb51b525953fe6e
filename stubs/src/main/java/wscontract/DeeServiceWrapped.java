/*
 * Stand-in for the outside SOAP server that 003's WSClient calls: it publishes that client's
 * contract (service BokeDeeServiceWSService, port deeSpServiceWrapped, deeServiceHv(xml, action))
 * with CXF on 127.0.0.1 and hands each call to this project's server, on its own SOAP entry
 * (WS.deeService(action, data) at <server>/ws/DeeWSService), with the caller's Basic login. A caller
 * whose login is missing or refused there gets a 401 challenge, which is what WSClient's
 * Authenticator answers.
 */
package wscontract;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.Endpoint;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.transport.http.AbstractHTTPDestination;

@WebService(serviceName = "BokeDeeServiceWSService", portName = "deeSpServiceWrapped", name = "BokeDeeServiceWS",
		targetNamespace = DeeServiceWrapped.NS)
public class DeeServiceWrapped {

	static final String NS = "http://vellelia.com/dee/service/";

	/** the server's SOAP entry, as its WS interface declares it */
	@WebService(targetNamespace = NS, name = "WS")
	public interface ServerEntry {
		@WebResult(name = "return", targetNamespace = "")
		@WebMethod(action = "urn:deeService")
		Object deeService(@WebParam(name = "action", targetNamespace = "") String action,
				@WebParam(name = "data", targetNamespace = "") String data);
	}

	private final String serverEntry;

	public DeeServiceWrapped(String serverEntry) {
		this.serverEntry = serverEntry;
	}

	@WebMethod
	@WebResult(name = "deeServiceHvReturn", targetNamespace = NS)
	public String deeServiceHv(@WebParam(name = "xml", targetNamespace = NS) String xml,
			@WebParam(name = "action", targetNamespace = NS) String action) {
		Message message = PhaseInterceptorChain.getCurrentMessage();
		AuthorizationPolicy login = message.get(AuthorizationPolicy.class);
		JaxWsProxyFactoryBean f = new JaxWsProxyFactoryBean();
		f.setServiceClass(ServerEntry.class);
		f.setAddress(serverEntry);
		if (login != null) {
			f.setUsername(login.getUserName());
			f.setPassword(login.getPassword());
		}
		try {
			return String.valueOf(((ServerEntry) f.create()).deeService(action, xml));
		} catch (SOAPFaultException e) {
			if (String.valueOf(e.getMessage()).matches("(?s).*(Authorization|401 Unauthorized).*")) {
				((HttpServletResponse) message.get(AbstractHTTPDestination.HTTP_RESPONSE)).setHeader("WWW-Authenticate",
						"Basic realm=\"dee\"");
				Fault challenge = new Fault(e);
				challenge.setStatusCode(401);
				throw challenge;
			}
			throw e;
		}
	}

	/** Publishes at http://127.0.0.1:&lt;port&gt;/BokeDee/services/deeSpServiceWrapped (?wsdl). */
	public static Endpoint publish(int port, String serverEntry) {
		return Endpoint.publish("http://127.0.0.1:" + port + "/BokeDee/services/deeSpServiceWrapped",
				new DeeServiceWrapped(serverEntry));
	}

	/** args: port, the server's SOAP entry (e.g. http://127.0.0.1:8080/ws/DeeWSService) */
	public static void main(String[] args) {
		publish(Integer.parseInt(args[0]), args[1]);
	}
}
