/*
 * Empty marker interface that serves as a Bean Validation group key.
 */
package com.calnelor.monitoring.service.api.validator;

public interface ValidatorGroup3 {
}
