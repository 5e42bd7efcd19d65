// Stand-in for the maker's message library: sends a message to the message center through the app's MessageProvider.
package com.calnelor.general.message;

import com.calnelor.general.message.enums.SendType;
import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.general.message.model.MessageContext;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

@Slf4j
@Component
public class MessageFactory {

    /** Header carrying the provider's token. */
    static final String TOKEN_HEADER = "x-app-token";

    private final List<MessageProvider> providers;
    private final String messageCenterUrl;

    public MessageFactory(final List<MessageProvider> providers,
                          @Value("${message.center.url:http://127.0.0.1:18084}") final String messageCenterUrl) {
        this.providers = providers;
        this.messageCenterUrl = messageCenterUrl;
    }

    /**
     * POSTs the context as JSON to {@code {message.center.url}/messages/{type}} (type in lower case, e.g. email).
     */
    public CommonResponse<String> send(SendType sendType, MessageContext context) {
        if (providers.isEmpty()) {
            return CommonResponse.failed("no MessageProvider");
        }
        MessageProvider provider = providers.get(0);
        String url = messageCenterUrl + "/messages/" + sendType.name().toLowerCase();
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set(TOKEN_HEADER, provider.getToken());
            ResponseEntity<String> response = provider.getRestTemplate()
                    .postForEntity(url, new HttpEntity<>(context, headers), String.class);
            log.info("message {} to {} answered {}", sendType, context.getReceiverList(), response.getStatusCodeValue());
            return CommonResponse.ok("sent", response.getBody());
        } catch (RestClientException e) {
            log.error("message {} to {} failed", sendType, context.getReceiverList(), e);
            return CommonResponse.failed(e.getMessage());
        }
    }
}
