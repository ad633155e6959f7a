/*
 * Web service base whose activate stores the bundle context and log service, then settles the
 * endpoint URI and port from component properties, with fallbacks; getURI and getPort return null
 * until activate has run.
 */
package org.dranovex.asaf.core;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;

/**
 * AppWebService.
 * 
 */
public abstract class AppWebService {

    protected BundleContext bundleContext;

    protected LogService logger;

    private String uri;

    private String port;

    /**
     * Activates the web service, reading its endpoint URI and port.
     * 
     */
    protected void activate(BundleContext context, Map<String, Object> props) {
        bundleContext = context;
        logger = Utils.getService(context, LogService.class);
        
        uri = (String) props.get("endpoint.uri");
        // Without "endpoint.uri", a subclass named OrderService gets "/ws/OrderService".
        if (uri == null)
            uri = "/ws/" + this.getClass().getSimpleName();

        port = (String) props.get("webservice.port");
        // The application settings are consulted only when the component gives no port.
        if (port == null)
            port = App.getSettings().getProperty(Constants.KEY_WEB_SERVICE_PORT, Constants.DEFAULT_WEB_SERVICE_PORT);
    }
    
    public String getURI() {
        return uri;
    }
    
    public String getPort() {
        return port;
    }
}
