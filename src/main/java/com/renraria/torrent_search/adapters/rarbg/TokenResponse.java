/*
 * Immutable holder for a token string, readable only within its package.
 */
package com.renraria.torrent_search.adapters.rarbg;

final class TokenResponse {
    private final String token;

    public TokenResponse(String token){
        this.token = token;
    }

    String getToken() {
        return token;
    }
}
