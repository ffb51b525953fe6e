package com.vellelia.dee.integration.transformer;

import com.vellelia.dee.integration.DeeIntergrationTransformer;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.integration.support.MessageBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.messaging.Message;

/** Runs one flow step the way a flow does: a DeeIntergrationTransformer with the step's properties. */
public final class Steps {

    private Steps() {
    }

    /** payload: the payload or a whole Message; properties: name, value, name, value, ... */
    static Object run(String step, Object payload, Object... properties) throws Throwable {
        return message(step, payload, properties).getPayload();
    }

    public static MessageProxy message(String step, Object payload, Object... properties) throws Throwable {
        Map<String, Object> config = new HashMap<>();
        config.put("transformerName", step);
        config.put("transformerClass", Steps.class.getPackage().getName() + "." + step);
        for (int i = 0; i < properties.length; i += 2) {
            config.put((String) properties[i], properties[i + 1]);
        }
        DeeIntergrationTransformer transformer = new DeeIntergrationTransformer();
        transformer.setProperties(config);
        Message<?> message = payload instanceof Message ? (Message<?>) payload : MessageBuilder.withPayload(payload).build();
        return transformer.execute(new MessageProxy(message, new PropertiesObject()));
    }

    /** A fresh H2 database in memory with two tables: orders(no, qty) holding ('A1', 3), and items(no, item). */
    static DataSource database(String name) {
        DataSource ds = new DriverManagerDataSource("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        JdbcTemplate jdbc = new JdbcTemplate(ds);
        jdbc.execute("drop all objects");
        jdbc.execute("create table orders(no varchar(10) primary key, qty int)");
        jdbc.execute("create table items(no varchar(10), item varchar(10))");
        jdbc.update("insert into orders values('A1', 3)");
        return ds;
    }

    /** A mutable map: key, value, key, value, ... */
    static Map<String, Object> map(Object... entries) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }
}
