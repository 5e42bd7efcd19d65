// Stand-in for the maker's OQS SDK create command (called members only).
package com.calnelor.ultraman.oqsengine.sdk.command;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SingleCreateCmd {

    /** Command metadata; {@code code} is the entity code. */
    private Map<String, String> metaData;

    /** Field values of the new entity. */
    private Map<String, Object> body;
}
