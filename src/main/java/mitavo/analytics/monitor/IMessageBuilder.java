package mitavo.analytics.monitor;

interface IMessageBuilder {

    int getProtocol();

    /**
     * @return the message, or null when it cannot be built within the size limit
     */
    SerializedMessage serialize(RequestContext request);
}
