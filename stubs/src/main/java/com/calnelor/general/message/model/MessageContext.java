// Stand-in for the maker's message library message context (called members only).
package com.calnelor.general.message.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MessageContext {

    private Long tenantId;

    private String subject;

    private List<String> receiverList;

    private String content;

    private List<EmailAttachment> attachments;
}
