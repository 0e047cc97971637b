package com.brirenex.ji.logging.audit.context;

/**
 * HTTP marks a user's request through the web; anything else is INTERNAL.
 */
public enum RequestType {
    INTERNAL, HTTP
}
