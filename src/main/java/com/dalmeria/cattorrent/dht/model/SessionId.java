/*
 * Key made of a socket address and a transaction id, compared and hashed on both fields. Two
 * instances built from the same values therefore match in hash maps and sets.
 */
package com.dalmeria.cattorrent.dht.model;

import java.net.InetSocketAddress;

public class SessionId {
    private final InetSocketAddress address;
    private final String transactionId;

    public SessionId(final InetSocketAddress address, final String transactionId) {
        this.address = address;
        this.transactionId = transactionId;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The exact class is compared, so subclasses never equal a SessionId.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final SessionId other = (SessionId) o;

        if (!address.equals(other.address)) {
            return false;
        }
        // A null transaction id equals only another null. The address must be non-null, or equals
        // and hashCode throw.
        return transactionId != null ? transactionId.equals(other.transactionId) : other.transactionId == null;
    }

    @Override
    public int hashCode() {
        int result = address.hashCode();
        // Combines the fields the usual 31-multiplier way; a null transaction id adds 0, so the
        // hash is address.hashCode() * 31.
        result = 31 * result + (transactionId != null ? transactionId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SessionId{" +
                "address=" + address +
                ", transactionId='" + transactionId + '\'' +
                '}';
    }
}
