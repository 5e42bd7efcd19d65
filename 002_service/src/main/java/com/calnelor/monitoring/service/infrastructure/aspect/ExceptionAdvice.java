/*
 * Turns exceptions thrown from any controller into a failed CommonResponse, which @ResponseBody
 * writes as the response body instead of letting the error propagate. Spring picks the handler
 * whose declared type is closest to the thrown exception. Validation and binding errors produce a
 * message built from their violation texts. Most other handlers log the exception and return its
 * message, some with a fixed prefix. Anything that matches nothing narrower falls to
 * handleException, which also sends an alarm notice through the optional alarm service.
 */
package com.calnelor.monitoring.service.infrastructure.aspect;

import com.alibaba.fastjson.JSONException;
import com.calnelor.general.starter.logger.TraceContext;
import com.calnelor.general.ultraman.exception.UltramanException;
import com.calnelor.general.utils.exception.BusinessException;
import com.calnelor.general.message.model.CommonResponse;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.groovy.syntax.TokenException;
import org.omg.CORBA.portable.ApplicationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Exception & validation advice for all controllers.
 */
@ResponseBody
@ControllerAdvice
public class ExceptionAdvice {

    /**
     * Optional, so the advice still loads when no alarm service bean exists; when it is empty,
     * handleException only logs and responds.
     */
    private final Optional<XplatExceptionAlarmService> alarmService;

    private static final Logger logger = LoggerFactory.getLogger(ExceptionAdvice.class);

    @ExceptionHandler(JSONException.class)
    public CommonResponse handleJSONException(final JSONException ex) {
        logger.error("[JSONException]传参异常", ex);
        return CommonResponse.failed(ex.getMessage());
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public CommonResponse handleHttpRequestMethodNotSupportedException(final HttpRequestMethodNotSupportedException ex) {
        logger.error("[HttpRequestMethodNotSupportedException]方法类型调用错误", ex);
        return CommonResponse.failed(ex.getMessage());
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    public CommonResponse handleHttpMessageNotReadableException(final HttpMessageNotReadableException ex) {
        logger.error("[HttpMessageNotReadableException]传参格式异常", ex);
        return CommonResponse.failed(ex.getMessage());
    }

    /**
     * Joins the default message of every field and global error with commas: two failing fields
     * reporting "name required" and "age too small" give "name required,age too small". It is
     * logged at warn rather than error.
     */
    @ExceptionHandler({MethodArgumentNotValidException.class})
    public CommonResponse handleMethodArgumentNotValidException(final MethodArgumentNotValidException e) {
        logger.warn("MethodArgumentNotValidException interceptor,{}", e.getMessage());
        List<ObjectError> objectErrors = e.getBindingResult().getAllErrors();
        String msg = objectErrors.stream().map(DefaultMessageSourceResolvable::getDefaultMessage)
                .collect(Collectors.joining(","));
        return CommonResponse.failed(msg);

    }

    /**
     * Same comma joining for method-level constraint violations. The violations come from a Set,
     * so the order of the joined messages is not fixed.
     */
    @ExceptionHandler({ConstraintViolationException.class})
    public CommonResponse handleConstraintViolationException(final ConstraintViolationException exception) {
        logger.warn("ConstraintViolationException interceptor,{}", exception.getMessage());

        Set<ConstraintViolation<?>> violations = exception.getConstraintViolations();
        String msg = violations.stream().map(ConstraintViolation::getMessage)
                .collect(Collectors.joining(","));
        return CommonResponse.failed(msg);
    }


    /**
     * The parameter is typed as Exception; only its message is used.
     */
    @ExceptionHandler({TokenException.class})
    public CommonResponse handleTokenException(final Exception ex) {
        logger.error("[Exception]用户登入异常", ex);
        return CommonResponse.failed(ex.getMessage());
    }

    @ExceptionHandler({ValidationException.class})
    public CommonResponse handleValidationException(final ValidationException ex) {
        logger.error("[ValidationException]请求验证失败", ex);
        return CommonResponse.failed(ex.getMessage());
    }

    /**
     * Not logged; the exception message goes to the client unchanged.
     */
    @ExceptionHandler(BusinessException.class)
    public CommonResponse handleBusinessException(final BusinessException ex) {
        return CommonResponse.failed(ex.getMessage());
    }

    /**
     * Because Spring prefers the closest match, an IllegalArgumentException lands here rather than
     * in the RuntimeException handler, and its message gets the system-error prefix.
     */
    @ExceptionHandler({ApplicationException.class, IllegalArgumentException.class})
    public CommonResponse handleBusinessException(final Exception ex) {
        logger.error("系统异常！", ex);
        return CommonResponse.failed("系统异常!" + ex.getMessage());
    }

    /**
     * Unwraps one level: if the cause is an Exception, that cause is logged, alarmed and reported;
     * if the cause is null or an Error, the wrapper itself is. This is a direct call, so handlers
     * declared for the cause's own type are not applied.
     */
    @ExceptionHandler(RuntimeException.class)
    public CommonResponse handleRuntimeException(final RuntimeException ex) {
        Throwable e = ex.getCause();
        if (!(e instanceof Exception)) {
            return handleException(ex);
        }
        return handleException((Exception) e);
    }

    /**
     * Returns a fixed busy message instead of the exception text.
     */
    @ExceptionHandler(UltramanException.class)
    public CommonResponse handleUltramanException(final UltramanException ex) {
        logger.error("handleUltramanException", ex);
        return CommonResponse.failed("系统繁忙，请稍后再试");
    }

    @ExceptionHandler(Exception.class)
    public CommonResponse handleException(final Exception ex) {
        // Request attributes bound to the current thread, used for the log line, the URL and the
        // parameters.
        ServletRequestAttributes attributes = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes());
        logger.error("[handleException]系统异常 {}", attributes, ex);
        String url = attributes.getRequest() != null ? attributes.getRequest().getRequestURI() : "";
        // Flattens request parameters to name -> comma-joined values; for example tag=a&tag=b
        // gives "tag" -> "a,b". It is null when there is no request.
        Map<String, String> params = attributes.getRequest() != null ?
                attributes.getRequest().getParameterMap().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> StringUtils.join(entry.getValue(), ","))) : null;
        // The notice carries the trace id, the exception, the HTTP method and an array holding the
        // URL and the parameter map.
        alarmService.ifPresent(alarm ->
                alarmService.ifPresent(service -> service.createNotice(
                        TraceContext.getTraceId(),
                        ex,
                        attributes.getRequest().getMethod(),
                        new ArrayList(Arrays.asList(url, params)).toArray())));

        // The client gets the fixed prefix followed by the raw exception message.
        return CommonResponse.failed("系统异常,请联系管理员!" + ex.getMessage());
    }

    public ExceptionAdvice(final Optional<XplatExceptionAlarmService> alarmService) {
        this.alarmService = alarmService;
    }
}
