// Stand-in for the host server's content repository.
package com.brirenex.jasperserver.api.metadata.common.service;

public interface RepositoryService {
    /**
     * Null when nothing is stored at this uri.
     */
    String getContent(String uri);
    void saveContent(String uri, String content);
}
