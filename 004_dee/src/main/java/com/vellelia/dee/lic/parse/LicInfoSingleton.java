/*
 * Holds the licence values in a single instance created when the class loads. getIpAddress and
 * getPorts parse the raw comma-separated strings again on every call and keep no result, so a
 * later setter call shows up at once. getPorts builds on getIpAddress: it gives each licensed host
 * an empty set, then spreads the port entries over those sets.
 */
package com.vellelia.dee.lic.parse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The licence as LicUtils reads it, once for the process; only LicUtils sets its values.
 * "ipAddress" is a comma-separated list of the host names or addresses licensed; "port" a
 * comma-separated list of ports, each for every licensed host, or "host:port" for one host only.
 */
public class LicInfoSingleton {

    private static final LicInfoSingleton instance = new LicInfoSingleton();

    private String projectName;
    private Integer services;
    private Integer interfaces;
    private String port;
    private String ipAddress;
    private String contextPath;
    private Date endDate;
    private String computerName;
    private String licType;
    private String errorMessage;

    private LicInfoSingleton() {
    }

    public static LicInfoSingleton getInstance() {
        return instance;
    }

    /** The licensed hosts. */
    public List<String> getIpAddress() {
        List<String> hosts = new ArrayList<>();
        // A null host string gives an empty list. Blank entries, as in "a,,b", are dropped, and
        // the rest are trimmed.
        if (ipAddress != null) {
            for (String h : ipAddress.split(",")) {
                if (!h.trim().isEmpty()) {
                    hosts.add(h.trim());
                }
            }
        }
        return hosts;
    }

    /** Each licensed host with the set of ports licensed for it. */
    public Map<String, Set<Integer>> getPorts() {
        Map<String, Set<Integer>> ports = new HashMap<>();
        for (String host : getIpAddress()) {
            ports.put(host, new HashSet<>());
        }
        // Example: ipAddress "h1,h2" with port "80,h2:90" gives h1 -> {80} and h2 -> {80, 90}. A
        // bare port goes to every host already in the map at that point, including hosts added
        // earlier by a "host:port" entry.
        if (port != null) {
            for (String p : port.split(",")) {
                // lastIndexOf lets the host part hold colons of its own; the port number is
                // whatever follows the last colon.
                int at = p.lastIndexOf(':');
                if (p.trim().isEmpty()) {
                    continue;
                }
                // Port text that isn't a number throws NumberFormatException out of getPorts.
                Integer number = Integer.valueOf(p.substring(at + 1).trim());
                if (at < 0) {
                    ports.values().forEach(s -> s.add(number));
                } else {
                    // A host that appears only here, and not in ipAddress, is added with its own
                    // set.
                    ports.computeIfAbsent(p.substring(0, at).trim(), h -> new HashSet<>()).add(number);
                }
            }
        }
        return ports;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Integer getServices() {
        return services;
    }

    public void setServices(Integer services) {
        this.services = services;
    }

    public Integer getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(Integer interfaces) {
        this.interfaces = interfaces;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public void setLicType(String licType) {
        this.licType = licType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
