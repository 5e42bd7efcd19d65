// Stand-in for the maker's api-common ResponseEntity: a remote service's response body, decoded by Feign's Gson decoder.
package com.calnelor.api.common.response;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ResponseEntity<T> {

    /** "1" when the call succeeded. */
    private String code;

    private String message;

    private T result;
}
