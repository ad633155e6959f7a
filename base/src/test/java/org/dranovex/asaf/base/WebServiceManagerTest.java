/*
 * Checks that a web service unbound in either of two timings leaves no endpoint. In the first, it
 * is bound while the shutdown mode property is 3 and unbound after that property is cleared. In
 * the second, it is unbound right after binding, while its endpoint is being published. The test
 * waits for the publishing thread, then asserts the endpoint list is empty and that the WSDL
 * address on the port does not answer.
 */
package org.dranovex.asaf.base;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import javax.jws.WebService;

import org.dranovex.asaf.core.AppWebService;
import org.junit.Test;

public class WebServiceManagerTest {

	/**
	 * Static so EchoService.getPort returns the port the test picked.
	 */
	static String port;

	@WebService
	public static class EchoService extends AppWebService {
		public String echo(String text) {
			return text;
		}

		@Override
		public String getURI() {
			return "/ws/echo";
		}

		@Override
		public String getPort() {
			return port;
		}
	}

	@Test
	public void aServiceUnboundBeforeItsEndpointIsStoredLeavesNoEndpoint() throws Exception {
		// Port 0 asks the system for a free port; the socket closes at once so the service could
		// use it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = String.valueOf(socket.getLocalPort());
		}
		WebServiceManager manager = new WebServiceManager();
		EchoService echo = new EchoService();

		// bound while an update keeps the manager from publishing, unbound after it
		System.setProperty("asaf.shutdown.mode", "3");
		manager.addWebService(echo, null);
		System.clearProperty("asaf.shutdown.mode");
		manager.removeWebService(echo, null);

		// unbound while its endpoint is being published
		manager.addWebService(echo, null);
		manager.removeWebService(echo, null);
		// Waits for the threads named Publish WebService, so the checks run after publishing has
		// ended.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("Publish WebService"))
				thread.join();
		assertTrue(manager.getEndpoints().isEmpty());
		try {
			// Opening the WSDL means an endpoint still serves; an IOException is the expected
			// outcome.
			new URL("http://localhost:" + port + "/ws/echo?wsdl").openStream().close();
			fail("the endpoint still answers");
		} catch (IOException expected) {
		}
	}
}
