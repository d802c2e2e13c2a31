/*
 * Carries one SMB host: its names, address, login details, the path being browsed and the outcome
 * of the last connection attempt, all through plain getters and setters. Being Serializable, it
 * serializes whole, password included. Equality and hashing look at the address alone.
 */
package com.welneren.pro.classes.Objects;

import java.io.Serializable;

/**
 * An SMB host: how to reach and log in to it, the folder shown inside it ("" is the host's root,
 * folder parts end with "/"), and the result of the last connection test. Two clients are the
 * same host when their addresses are equal.
 */
public class LanClient implements Serializable {
    /**
     * Null until setClientID is called; being a boxed Integer, it must be checked before unboxing.
     */
    private Integer clientID = null;
    private String domainName;
    private String hostName;
    private String hostAddress;
    private String username;
    private String password;
    /**
     * Starts as "", so toString of a client without a display name reads " (address)".
     */
    private String displayName = "";
    private boolean isAnonymous;
    private String currentAddress = "";
    private boolean connected;
    private String connectionError;

    public LanClient(String hostName, String hostAddress) {
        this.hostName = hostName;
        this.hostAddress = hostAddress;
    }

    public Integer getClientID() {
        return clientID;
    }

    public void setClientID(Integer clientID) {
        this.clientID = clientID;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    /**
     * Changing the address changes equals and hashCode, so do it only while the client is not a
     * key in a hash-based collection.
     */
    public void setHostaddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean getIsAnonymous() {
        return isAnonymous;
    }

    public void setIsAnonymous(boolean isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public String getCurrentAddress() {
        return currentAddress;
    }

    public void setCurrentAddress(String currentAddress) {
        this.currentAddress = currentAddress;
    }

    public boolean IsConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getConnectionError() {
        return connectionError;
    }

    public void setConnectionError(String connectionError) {
        this.connectionError = connectionError;
    }

    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null address into "null", so two clients without addresses count
        // as equal. Names, credentials and state are ignored, e.g. the same address saved with two
        // different passwords compares equal.
        return o instanceof LanClient && String.valueOf(hostAddress).equals(String.valueOf(((LanClient) o).hostAddress));
    }

    @Override
    public int hashCode() {
        return String.valueOf(hostAddress).hashCode();
    }

    @Override
    public String toString() {
        return displayName + " (" + hostAddress + ")";
    }
}
