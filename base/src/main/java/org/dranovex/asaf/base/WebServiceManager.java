package org.dranovex.asaf.base;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.Endpoint;

import org.dranovex.asaf.core.AppWebService;
import org.dranovex.asaf.core.Constants;

@Component(provide = WebServiceManager.class)
public class WebServiceManager {

	private Map<String, Endpoint> endpointMap = Collections.synchronizedMap(new HashMap<String, Endpoint>());
	
	@SuppressWarnings("unused")
	@Reference(type='*')
	void addWebService(final AppWebService ws, Map<String,Object> properties) {
		if (Integer.getInteger(Constants.SHUTDOWN_MODE, -1) == Constants.SHUTDOWN_MODE_UPDATE)
			return;
		// The key, without an endpoint yet, marks the service as bound while it is published.
		endpointMap.put(ws.getURI(), null);
		// Publishing runs on its own thread so binding the service does not wait for
		// Endpoint.publish.
		Thread publishWSThread = new Thread("Publish WebService") {
			public void run() {
				String path = ws.getURI();
				if (!path.startsWith("/")) {
					path = "/" + ws.getURI();
				}
				Endpoint endpoint = 
					Endpoint.publish("http://localhost:" + ws.getPort() + path, ws);
				synchronized (endpointMap) {
					// a service unbound while it was published has its endpoint stopped here
					if (endpointMap.containsKey(ws.getURI()))
						endpointMap.put(ws.getURI(), endpoint);
					else
						endpoint.stop();
				}
			}
		};
		publishWSThread.start();
	}
	
	@SuppressWarnings("unused")
	void removeWebService(AppWebService ws, Map<String,Object> properties) {
		Endpoint endpoint = endpointMap.remove(ws.getURI());
		// none yet while it is published, and none when the bind published nothing
		if (endpoint != null)
			endpoint.stop();
	}
	
	public Map<String, Endpoint> getEndpoints() {
		return endpointMap;
	}
}
