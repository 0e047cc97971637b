// Stand-in for the host server's content repository: each uri's content is a UTF-8 file under the root folder.
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileRepositoryService implements RepositoryService {
    private String rootFolder;

    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }

    public String getContent(String uri) {
        Path file = Paths.get(rootFolder, uri);
        try {
            return Files.exists(file) ? Files.readString(file) : null;
        } catch (IOException e) {
            throw new JSExceptionWrapper(e);
        }
    }

    public void saveContent(String uri, String content) {
        Path file = Paths.get(rootFolder, uri);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        } catch (IOException e) {
            throw new JSExceptionWrapper(e);
        }
    }
}
