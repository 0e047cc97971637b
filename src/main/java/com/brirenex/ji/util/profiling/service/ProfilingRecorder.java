/*
 * Writes profiling records to the database by saving or updating each record inside the write
 * callback that the Hibernate DAO base class provides.
 */
package com.brirenex.ji.util.profiling.service;

import com.brirenex.jasperserver.api.metadata.common.service.impl.HibernateDaoImpl;
import com.brirenex.ji.util.profiling.domain.repo.ProfilingRecord;

public class ProfilingRecorder extends HibernateDaoImpl {

    protected void record(final ProfilingRecord record) 
    {
    	executeWriteCallback(new HibernateDaoImpl.DaoCallback(){

			public Object execute() {
    			getHibernateTemplate().saveOrUpdate(record);
    			return record;
			}
    		
    	});
    }

}
