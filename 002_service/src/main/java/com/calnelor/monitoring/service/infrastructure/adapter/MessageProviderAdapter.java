/*
 * Supplies the shared messaging component with what it needs to make calls: a token taken from the
 * tenant security ClientService and the application's injected RestTemplate. Both come from
 * constructor injection.
 */
package com.calnelor.monitoring.service.infrastructure.adapter;

import com.calnelor.general.message.MessageProvider;
import com.calnelor.tenant.security.client.service.ClientService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class MessageProviderAdapter implements MessageProvider {

  private static final Logger log = LoggerFactory.getLogger(MessageProviderAdapter.class);

  private final ClientService clientService;

  private final RestTemplate restTemplate;

  @Override
  public String getToken() {
    // The token is requested from ClientService on each call; nothing is kept here.
    return clientService.token();
  }

  @Override
  public RestTemplate getRestTemplate() {
    return restTemplate;
  }

  public MessageProviderAdapter(final ClientService clientService,
                                final RestTemplate restTemplate) {
    this.clientService = clientService;
    this.restTemplate = restTemplate;
  }
}
