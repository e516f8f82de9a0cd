package com.dalmeria.cattorrent.dht.model;

public class Session {
    private final Node endpoint;
    private final String transactionId;
    private final QueryType metadata;


    public Session(final Node endpoint,final String transactionId, final QueryType metadata) {
        this.endpoint = endpoint;
        this.transactionId = transactionId;
        this.metadata = metadata;
    }

    public Node getEndpoint() {
        return endpoint;
    }

    public QueryType getMetadata() {
        return metadata;
    }

    public SessionId toSessionId() {
        return new SessionId(endpoint.getAddress(), transactionId);
    }
}
