/*
 * Holds the global profiling on/off switch and hands out one profiling service per thread. The
 * switch is the property "ji.profiling.enabled" in a properties service backed by the repository.
 * Spring calls afterPropertiesSet, which runs initialize and seeds the property with "true" when
 * it is absent. The recorder is static, so it is shared by every instance and by every per-thread
 * service created after it is set.
 */
package com.brirenex.ji.util.profiling.service;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.util.profiling.api.ProfilingService;
import com.brirenex.ji.util.properties.api.PropertiesManagementService;
import com.brirenex.ji.util.properties.service.PropertiesManagementServiceImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class GlobalProfilingState implements InitializingBean {
    private static final Log log = LogFactory.getLog(GlobalProfilingState.class);
    private static final String ENABLED_KEY = "ji.profiling.enabled";
    private static final String ENABLED_DEFAULT = "true";
    private static ProfilingRecorder recorder;
    /**
     * Must be set before initialize runs, since initialize hands it to the properties service.
     */
    private RepositoryService repository;
    private static ThreadLocal threadedProfilingService;
    private PropertiesManagementServiceImpl propMan;

    public void afterPropertiesSet() throws Exception
    {
        log.debug("GlobalProfilingState.afterPropertiesSet()");
        initialize();
    }

    /**
     * Initialization is judged only by whether the properties service has been created.
     */
    public boolean isInitialized()
    {
        if (propMan != null)
            return true;
        return false;
    }

    public void initialize()
    {
        propMan = new PropertiesManagementServiceImpl();
        propMan.setRepository(repository);
        propMan.initialize();
        if (propMan.getProperty(ENABLED_KEY) == null)
        {
            propMan.setProperty(ENABLED_KEY, ENABLED_DEFAULT);
            propMan.saveProperties();
        }
        log.debug("GlobalProfilingState.initialize()");
    }


    public void enableProfiling()
    {
        if (propMan == null)
        {
            log.warn("GlobalProfilingState.enableProfiling() called before initialize()");
            return;
        }
        // The new value is saved through the properties service at once, so the switch outlasts
        // this call.
        propMan.setProperty(ENABLED_KEY, "true");
        propMan.saveProperties();
    }

    public void disableProfiling()
    {
        if (propMan == null)
        {
            log.warn("GlobalProfilingState.disableProfiling() called before initialize()");
            return;
        }
        propMan.setProperty(ENABLED_KEY, "false");
        propMan.saveProperties();
    }

    public boolean isProfilingEnabled()
    {
        // Any stored value other than exactly "true", or a call before initialize, reads as
        // disabled.
        if (propMan != null && "true".equals(propMan.getProperty(ENABLED_KEY)))
            return true;
        return false;
    }


    public ProfilingRecorder getProfilingRecorder()
    {
        return recorder;
    }

    public void setProfilingRecorder(ProfilingRecorder profilingRecorder)
    {
        recorder = profilingRecorder;
    }

    public RepositoryService getRepositoryService()
    {
        return repository;
    }

    public void setRepositoryService(RepositoryService repositoryService)
    {
         repository = repositoryService;
    }

    /**
     * Lazily creates the shared ThreadLocal under the class lock so that concurrent first calls
     * build only one.
     */
    private static synchronized ThreadLocal getThreadedProfilingService() {
        if(threadedProfilingService == null) {
            threadedProfilingService = new ThreadLocal() {
                protected synchronized Object initialValue() {
                    // Runs once per thread on its first get and captures the recorder held at that
                    // moment; a thread whose service already exists keeps its old recorder if
                    // setProfilingRecorder is called later.
                    return new ProfilingServiceImpl(recorder);
                }
            };
        }
        return threadedProfilingService;
    }


    public ProfilingService getProfilingService()
    {
        return (ProfilingService)getThreadedProfilingService().get();
    }

    public PropertiesManagementService getPropertiesService()
    {
        return propMan;
    }


}
