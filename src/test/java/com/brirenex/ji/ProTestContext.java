/*
 * Starts the project's Spring context with the JVM-wide system property pro.data.dir set to a
 * given folder, and wraps the context's dataSource bean in a JdbcTemplate so checks can run SQL
 * directly.
 */
package com.brirenex.ji;

import java.io.File;

import javax.sql.DataSource;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The project's context over a data folder of the test's own.
 */
public class ProTestContext {
    public static ClassPathXmlApplicationContext open(File dataDir) {
        System.setProperty("pro.data.dir", dataDir.getPath());
        return new ClassPathXmlApplicationContext("applicationContext-pro.xml");
    }

    public static JdbcTemplate jdbc(ClassPathXmlApplicationContext context) {
        return new JdbcTemplate((DataSource) context.getBean("dataSource"));
    }
}
