/*
 * Static checks that stop the current operation by throwing BusinessException. Bean Validation
 * constraints run through a fail-fast Hibernate validator, and the first violation's message
 * becomes the exception text. Each guard method throws when the condition its name describes is
 * true; for example, isBlank throws on a blank string and isNotNull throws on a non-null value.
 * Every guard goes through alert, which passes the message and its arguments to BusinessException.
 */
package com.calnelor.monitoring.service.infrastructure.utils;

import com.calnelor.general.utils.exception.BusinessException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.HibernateValidator;

public final class ValidatorUtils {

    /**
     * failFast(true) makes Hibernate stop at the first violated constraint, so callers see one
     * message rather than a full report.
     */
    private static Validator failFastValidator = Validation.byProvider(HibernateValidator.class)
            .configure()
            .failFast(true)
            .buildValidatorFactory().getValidator();

    private static Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    public static <T> void failValidate(T object, Class<?>... groups) {
        Set<ConstraintViolation<T>> constraintViolations = failFastValidator.validate(object, groups);
        failFastCheck(constraintViolations);
    }

    /**
     * Returns the same object after validation so it can be checked and assigned in one
     * expression.
     */
    public static <T> T failValidate(T object) {
        Set<ConstraintViolation<T>> constraintViolations = failFastValidator.validate(object);
        failFastCheck(constraintViolations);
        return object;
    }

    private static <T> void failFastCheck(Set<ConstraintViolation<T>> constraintViolations) {
        if (constraintViolations.size() > 0) {
            // Only one message is reported, taken from whichever violation the set yields first.
            String msg = constraintViolations.iterator().next().getMessage();
            throw new BusinessException(msg);
        }
    }

    public static void isBlank(String str, String errorMessage, Object... objects) {
        if (StringUtils.isBlank(str)) alert(errorMessage, objects);
    }

    public static void isEmpty(Map map, String errorMessage, Object... objects) {
        if (MapUtils.isEmpty(map)) alert(errorMessage, objects);
    }

    public static void isNotEmpty(Collection collection, String errorMessage, Object... objects) {
        if (CollectionUtils.isNotEmpty(collection)) alert(errorMessage, objects);
    }

    public static void isEmpty(Collection collection, String errorMessage, Object... objects) {
        if (CollectionUtils.isEmpty(collection)) alert(errorMessage, objects);
    }

    public static void isNull(Object object, String errorMessage, Object... objects) {
        if (null == object) alert(errorMessage, objects);
    }

    public static void isNotNull(Object object, String errorMessage, Object... objects) {
        if (null != object) alert(errorMessage, objects);
    }

    /**
     * Pass the failure condition, not the success condition: validate(size > 10, msg) throws for
     * size 11 and returns for size 10.
     */
    public static void validate(boolean condition, String errorMessage, Object... objects) {
        if (condition) alert(errorMessage, objects);
    }

    public static void alert(String errorMessage, Object... objects) {
        throw new BusinessException(errorMessage, objects);
    }

    /**
     * Throwing here also blocks instantiation through reflection, not just through normal code.
     */
    private ValidatorUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
