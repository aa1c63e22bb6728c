package com.dallara.frontendtest.backend;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Adds the CORS headers to every response, so a browser page on another origin can call the API.
 */
public class CORSFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        MultivaluedMap<String, Object> headers = responseContext.getHeaders();
        headers.add("Access-Control-Allow-Origin", "*");
        headers.add("Access-Control-Allow-Methods", "GET, PUT, OPTIONS");
        // Content-Type is allowed for the preflight of a JSON PUT.
        headers.add("Access-Control-Allow-Headers", "Content-Type");
        // Without this a browser page cannot read the paging total.
        headers.add("Access-Control-Expose-Headers", "X-Total-Count");
    }
}
