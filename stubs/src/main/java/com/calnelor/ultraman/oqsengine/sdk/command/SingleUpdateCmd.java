// Stand-in for the maker's OQS SDK update command (called members only).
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
public class SingleUpdateCmd {

    /** Command metadata; {@code code} is the entity code. */
    private Map<String, String> metaData;

    /** Id of the entity to update. */
    private String id;

    /** Field values to change (also carries {@code id}). */
    private Map<String, Object> body;
}
