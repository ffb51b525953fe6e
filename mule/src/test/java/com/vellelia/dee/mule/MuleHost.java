package com.vellelia.dee.mule;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.config.spring.SpringXmlConfigurationBuilder;
import org.mule.context.DefaultMuleContextFactory;

/** The configuration of mule/src/main/resources started once, as Mule starts one, for all tests. */
final class MuleHost {

    static final String DB = "jdbc:h2:mem:dee;DB_CLOSE_DELAY=-1";

    private static MuleContext context;

    static synchronized MuleContext context() throws Exception {
        if (context == null) {
            System.setProperty("dee.jdbc.url", DB);
            System.setProperty("dee.html.dir", Files.createTempDirectory("html").toString());
            System.setProperty("dee.template.dir", "templates");
            context = new DefaultMuleContextFactory().createMuleContext(new SpringXmlConfigurationBuilder("dee-mule-config.xml"));
            context.start();
        }
        return context;
    }

    /** Sends the payload to the flow on vm://path and returns the reply. */
    static MuleMessage send(String path, Object payload) throws Exception {
        return send(path, payload, null);
    }

    static MuleMessage send(String path, Object payload, Map<String, Object> properties) throws Exception {
        return context().getClient().send("vm://" + path, payload, properties);
    }

    /** A map of the given keys and values, in pairs. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new java.util.HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** Runs statements on the database of the configuration's data source. */
    static void sql(String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(DB); Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }
}
