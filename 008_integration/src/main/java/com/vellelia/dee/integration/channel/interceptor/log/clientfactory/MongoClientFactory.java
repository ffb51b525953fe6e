package com.vellelia.dee.integration.channel.interceptor.log.clientfactory;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

/**
 * Gives MongoDBLogImpl its client for the connection string set (connectParams, e.g.
 * "mongodb://127.0.0.1:27017"); the client is made on first use and then kept.
 */
public class MongoClientFactory {

    private String connectParams;

    private MongoClient mc;

    public void setConnectParams(String connectParams) {
        this.connectParams = connectParams;
    }

    public synchronized MongoClient getMc() {
        if (mc == null) {
            mc = MongoClients.create(connectParams);
        }
        return mc;
    }
}
