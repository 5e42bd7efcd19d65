// Stand-in for the maker's logger starter request tracing: puts a trace id in the MDC for each request.
package com.calnelor.general.starter.logger;

import com.calnelor.general.utils.IdUtil;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Takes the trace id from the request header "x-trace-id" or makes one, and returns it in that header.
 */
public class TraceIdFilter extends OncePerRequestFilter {

    static final String HEADER = "x-trace-id";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String traceId = request.getHeader(HEADER);
        if (null == traceId || traceId.isBlank() || traceId.length() > 64) {
            traceId = IdUtil.fastSimpleUUID();
        }
        MDC.put(TraceContext.TRACE_ID, traceId);
        response.setHeader(HEADER, traceId);
        try {
            chain.doFilter(request, response);
        } finally {
            MDC.remove(TraceContext.TRACE_ID);
        }
    }
}
