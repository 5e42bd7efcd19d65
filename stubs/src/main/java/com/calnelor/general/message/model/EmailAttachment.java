// Stand-in for the maker's message library email attachment (called members only).
package com.calnelor.general.message.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EmailAttachment {

    /** Name shown for the attachment. */
    private String displayName;

    /** URL the message center downloads the attachment from. */
    private String fileUrl;
}
