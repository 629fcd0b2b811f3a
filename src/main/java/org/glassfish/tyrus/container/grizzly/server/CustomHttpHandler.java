/*
 * Grizzly static handler rooted at one directory with file caching turned off. Its handle override
 * logs each request's Referer, falling back to the Host header, and adds permissive CORS headers.
 * It then reports the request as handled without reading any file.
 */
package org.glassfish.tyrus.container.grizzly.server;

import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.server.StaticHttpHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CustomHttpHandler extends StaticHttpHandler {

    private final static Logger logger = LoggerFactory.getLogger(CustomHttpHandler.class);

    public CustomHttpHandler(String docRoot) {
        super(new String[]{docRoot});
        this.setFileCacheEnabled(false);
    }

    @Override
    protected boolean handle(final String uri, final Request request,
            final Response response) throws Exception {

        String referer = request.getHeader("Referer");
        // Header lookup returns null when absent, so requests without a Referer log their Host
        // value instead.
        if (referer == null) {
            referer = request.getHeader("host");
        }
        logger.info("Request from referer: " + referer);

        response.setHeader("Access-Control-Allow-Origin", "*");
        response.setHeader("Access-Control-Allow-Credentials", "true");
        // Returning true tells Grizzly the request was handled. The parent's file lookup under the
        // document root never runs.
        return true;
    }
}
