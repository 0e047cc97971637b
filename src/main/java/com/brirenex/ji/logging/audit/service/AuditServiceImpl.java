/*
 * Persists audit events through Hibernate and manages how long they are kept. Client events are
 * copied into persistent entities made by the persistent class factory, and are read back as
 * client objects through the client class factory. Live events older than the archive age are
 * moved into the archive entity, and archived events older than the purge age are deleted. Every
 * write path first checks the license and does nothing when the audit feature is unsupported,
 * while the read methods skip that check. Both age settings default to zero, which turns archiving
 * and purging off until they are set.
 */
package com.brirenex.ji.logging.audit.service;

import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.context.LoggableEvent;
import com.brirenex.jasperserver.api.metadata.common.domain.impl.IdedObject;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.HibernateDaoImpl;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.PersistentObjectResolver;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.logging.audit.domain.hibernate.RepoAuditEventArchive;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class AuditServiceImpl extends HibernateDaoImpl implements AuditService, PersistentObjectResolver {
    private static final Log log = LogFactory.getLog(AuditServiceImpl.class);
    private ResourceFactory persistentClassFactory;
    private ResourceFactory clientClassFactory;
    /**
     * Age in days after which live events move to the archive; zero or less turns archiving off.
     */
    private int maxAuditEventAgeToArchive = 0;
    /**
     * Age in days after which archived events are deleted; zero or less turns purging off.
     */
    private int maxAuditEventAge = 0;

    public void setPersistentClassFactory(ResourceFactory persistentClassFactory) {
        this.persistentClassFactory = persistentClassFactory;
    }

    public void setClientClassFactory(ResourceFactory clientClassFactory) {
        this.clientClassFactory = clientClassFactory;
    }
    /**
     * Returns null for any input; this service still passes itself as the resolver in each
     * copyFromClient call below.
     */
    public Object getPersistentObject(Object clientObject)
    {
        return null;
    }

    public void saveEvent(LoggableEvent loggableEvent) {
        if (!LicenseManager.isAuditFeatureSupported()) return;
        // The cast means every event passed here must be an AuditEvent; a null event is skipped
        // without error.
        AuditEvent auditEvent = (AuditEvent)loggableEvent;
        if (auditEvent != null) {
            // The entity class is looked up from the factory by the AuditEvent interface, so the
            // concrete persistent type is whatever the factory maps it to.
            AuditEvent repoAuditEvent = (AuditEvent)persistentClassFactory.newObject(persistentClassFactory.getImplementationClass(AuditEvent.class));
            ((IdedObject)repoAuditEvent).copyFromClient(auditEvent, this);
            getHibernateTemplate().save(repoAuditEvent);
        }
    }

    public void saveEvents(List<LoggableEvent> loggableEvents) {
        if (!LicenseManager.isAuditFeatureSupported()) return;
        // A null or empty list writes nothing.
        if (loggableEvents != null && !loggableEvents.isEmpty()) {
            List<AuditEvent> repoAuditEvents = new ArrayList<AuditEvent>();
            for (LoggableEvent loggableEvent : loggableEvents) {
                AuditEvent repoAuditEvent = (AuditEvent)persistentClassFactory.newObject(persistentClassFactory.getImplementationClass(AuditEvent.class));
                AuditEvent auditEvent = (AuditEvent)loggableEvent;
                ((IdedObject)repoAuditEvent).copyFromClient(auditEvent, this);
                repoAuditEvents.add(repoAuditEvent);
            }
            // All copies are written in one call after the loop rather than with one save per
            // event.
            getHibernateTemplate().saveOrUpdateAll(repoAuditEvents);
        }
    }

    public void saveAuditEvent(AuditEvent auditEvent, boolean fromArchive) {
        if (!LicenseManager.isAuditFeatureSupported()) return;
        // The flag picks the target table: true writes an archive entity directly, false writes
        // the factory's live event entity.
        AuditEvent repoAuditEvent = fromArchive ? new RepoAuditEventArchive() :
                (AuditEvent)persistentClassFactory.newObject(persistentClassFactory.getImplementationClass(AuditEvent.class));
        ((IdedObject)repoAuditEvent).copyFromClient(auditEvent, this);
        getHibernateTemplate().save(repoAuditEvent);
    }

    public int getAuditEventCount(boolean fromArchive)
    {
        Class clazz = fromArchive ? RepoAuditEventArchive.class : persistentClassFactory.getImplementationClass(AuditEvent.class);
        DetachedCriteria criteria = DetachedCriteria.forClass(clazz);
        // The row-count projection makes the query return a single row holding the count, which is
        // read from index zero.
        criteria.setProjection(Projections.rowCount());
        return (Integer)getHibernateTemplate().findByCriteria(criteria).get(0);
    }

    private <T> List<T> convertToClientList(List entityList)
    {
        if(entityList == null || entityList.isEmpty())
            return  Collections.emptyList();
        List<T> clientList = new ArrayList<T>(entityList.size());
        for(Object repoEntity : entityList){
            // Each entity converts itself to its client form using the client class factory, so
            // the element type is whatever that factory produces.
            T clientEntity = (T)((IdedObject)repoEntity).toClient(clientClassFactory);
            clientList.add(clientEntity);
        }
        return clientList;
    }

    public List<AuditEvent> getAllAuditEvents(int firstResult, int maxResults, boolean fromArchive)
    {
        Class clazz = fromArchive ? RepoAuditEventArchive.class : persistentClassFactory.getImplementationClass(AuditEvent.class);
        DetachedCriteria criteria = DetachedCriteria.forClass(clazz);
        // Oldest-first order keeps paging stable; for example, firstResult 20 and maxResults 10
        // return the 21st to 30th oldest events.
        criteria.addOrder(Order.asc("eventDate"));
        List results = getHibernateTemplate().findByCriteria(criteria, firstResult, maxResults);
        return convertToClientList(results);
    }

    public void setMaxAuditEventAge(int days)
    {
        maxAuditEventAge = days;
    }

    public void setMaxAuditEventAgeToArchive(int maxAuditEventAgeToArchive) {
        this.maxAuditEventAgeToArchive = maxAuditEventAgeToArchive;
    }

    public void archiveAuditEvents() {
        if (!LicenseManager.isAuditFeatureSupported()) return;
        if (maxAuditEventAgeToArchive > 0)
        {
            Calendar cal = Calendar.getInstance();
            // The cutoff is now minus the age in days; with an age of 30 run on the 31st of a
            // month, the cutoff is the 1st at the same time of day, and only events strictly
            // earlier than it are moved.
            cal.add(Calendar.DATE, -maxAuditEventAgeToArchive);
            Date last = cal.getTime();
            if (log.isDebugEnabled()) log.debug("Archiving audit events older than " + last);
            Class clazz = persistentClassFactory.getImplementationClass(AuditEvent.class);
            DetachedCriteria criteria = DetachedCriteria.forClass(clazz);
            criteria.add(Restrictions.lt("eventDate", last));

            List auditEventsToArchive = getHibernateTemplate().findByCriteria(criteria);
            if (auditEventsToArchive != null && !auditEventsToArchive.isEmpty())
            {
                for (Object auditEventObj : auditEventsToArchive)
                {
                    RepoAuditEventArchive repoAuditEventArchive = new RepoAuditEventArchive();
                    // Each loaded live entity is copied into a new archive entity and saved before
                    // the live row is deleted, so an event reaches the archive before it leaves
                    // the live table.
                    repoAuditEventArchive.copyFromClient(auditEventObj, this);
                    getHibernateTemplate().save(repoAuditEventArchive);
                    getHibernateTemplate().delete(auditEventObj);
                }
            }
        }
    }

    public void purgeAuditEvents()
    {
        if (!LicenseManager.isAuditFeatureSupported()) return;
        if (maxAuditEventAge > 0)
        {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -maxAuditEventAge);
            Date last = cal.getTime();
            if (log.isDebugEnabled()) log.debug("Purging audit events older than " + last);

            // Archived properties whose event falls before the cutoff are deleted first, so no
            // property row is left referring to an archive event removed by the next statement.
            String hql = "delete from RepoAuditEventPropertyArchive p where p.auditEvent.id in " +
                    " (select e.id from RepoAuditEventArchive e where e.eventDate < ?)";
            getHibernateTemplate().bulkUpdate(hql, last);

            // Only the archive table is purged; live events leave their table only through
            // archiveAuditEvents.
            getHibernateTemplate().bulkUpdate("delete from RepoAuditEventArchive e where e.eventDate < ?", last);
        }
    }
}
