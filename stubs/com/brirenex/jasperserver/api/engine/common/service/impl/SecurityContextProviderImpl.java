// Stand-in for the host server's sign-in: reads the user from Spring Security's context.
package com.brirenex.jasperserver.api.engine.common.service.impl;

import com.brirenex.jasperserver.api.engine.common.service.SecurityContextProvider;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

public class SecurityContextProviderImpl implements SecurityContextProvider {
    /**
     * The signed-in user's name, or null when nobody is signed in.
     */
    public String getContextUsername() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : authentication.getName();
    }
}
