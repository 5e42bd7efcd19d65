// Stand-in for the maker's message library: what the host app provides to send messages (token and HTTP client).
package com.calnelor.general.message;

import org.springframework.web.client.RestTemplate;

public interface MessageProvider {

    /**
     * Access token sent to the message center.
     */
    String getToken();

    /**
     * HTTP client used to call the message center.
     */
    RestTemplate getRestTemplate();
}
