/*
 * Records one outgoing DHT query: the node it went to, its transaction id and its query type.
 * toSessionId reduces it to the node's address plus transaction id, which SessionId compares by
 * value.
 */
package com.dalmeria.cattorrent.dht.model;

public class Session {
    private final Node endpoint;
    private final String transactionId;
    private final QueryType queryType;


    public Session(final Node endpoint,final String transactionId, final QueryType queryType) {
        this.endpoint = endpoint;
        this.transactionId = transactionId;
        this.queryType = queryType;
    }

    public Node getEndpoint() {
        return endpoint;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    public SessionId toSessionId() {
        return new SessionId(endpoint.getAddress(), transactionId);
    }
}
