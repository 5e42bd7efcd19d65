// Stand-in for the user center (xforce tenant gateway): tenants and their companies kept in memory, looked up by name.
package com.calnelor.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GET /api/global/v2/tenants?tenantName= and GET /api/{tenantId}/v2/companies?companyName=&companyNameLike=&page=&row=
 * answer {code:"1", message, result}; POST to the same paths adds a tenant / a company (JSON body).
 * Every call must carry the caller's x-access-token header, else 401.
 */
public final class UserCenterServer {

    private static final Logger log = LoggerFactory.getLogger(UserCenterServer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern COMPANIES = Pattern.compile("/api/(\\d+)/v2/companies");

    private final List<Map<String, Object>> tenants = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> companies = new CopyOnWriteArrayList<>();

    private UserCenterServer() {
        tenants.add(tenant(1001L, "t1001", "测试租户一"));
        tenants.add(tenant(1002L, "t1002", "Demo Tenant"));
        companies.add(company(1001L, 1L, "测试公司甲", "91310000TAX0001"));
        companies.add(company(1001L, 2L, "测试公司乙", "91310000TAX0002"));
        companies.add(company(1002L, 3L, "Demo Company", "91310000TAX0003"));
    }

    public static int start(int port) {
        try {
            UserCenterServer center = new UserCenterServer();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/api/", center::handle);
            server.start();
            log.info("user center stand-in on port {}", server.getAddress().getPort());
            return server.getAddress().getPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String token = exchange.getRequestHeaders().getFirst("x-access-token");
            if (null == token || token.isBlank()) {
                reply(exchange, 401, Map.of("code", "401", "message", "x-access-token is missing"));
                return;
            }
            boolean post = "POST".equals(exchange.getRequestMethod());
            Matcher companiesPath = COMPANIES.matcher(path);
            if ("/api/global/v2/tenants".equals(path)) {
                if (post) {
                    tenants.add(MAPPER.readValue(exchange.getRequestBody(), Map.class));
                    reply(exchange, 200, ok(null));
                    return;
                }
                String name = query.get("tenantName");
                reply(exchange, 200, ok(Map.of("content", tenants.stream()
                        .filter(t -> matches(t.get("tenantName"), name, true)).collect(Collectors.toList()))));
            } else if (companiesPath.matches()) {
                Long tenantId = Long.valueOf(companiesPath.group(1));
                if (post) {
                    Map<String, Object> company = MAPPER.readValue(exchange.getRequestBody(), Map.class);
                    company.put("tenantId", tenantId);
                    companies.add(company);
                    reply(exchange, 200, ok(null));
                    return;
                }
                String name = query.get("companyName");
                boolean like = "true".equals(query.get("companyNameLike"));
                List<Map<String, Object>> found = companies.stream()
                        .filter(c -> tenantId.equals(((Number) c.get("tenantId")).longValue()))
                        .filter(c -> matches(c.get("companyName"), name, like))
                        .map(c -> {
                            Map<String, Object> content = new LinkedHashMap<>(c);
                            content.remove("tenantId");
                            return content;
                        })
                        .collect(Collectors.toList());
                int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
                int row = Math.max(1, Integer.parseInt(query.getOrDefault("row", "20")));
                int from = Math.min(found.size(), (page - 1) * row);
                Map<String, Object> result = new HashMap<>();
                result.put("content", new ArrayList<>(found.subList(from, Math.min(found.size(), from + row))));
                result.put("totalElements", found.size());
                reply(exchange, 200, ok(result));
            } else {
                reply(exchange, 404, Map.of("code", "404", "message", "no such path " + path));
            }
        } catch (RuntimeException e) {
            log.warn("user center stand-in failed", e);
            reply(exchange, 400, Map.of("code", "400", "message", String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private static boolean matches(Object value, String name, boolean like) {
        if (null == name || name.isEmpty()) {
            return true;
        }
        return like ? String.valueOf(value).contains(name) : name.equals(value);
    }

    private static Map<String, Object> ok(Object result) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", "1");
        body.put("message", "success");
        body.put("result", result);
        return body;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (null != rawQuery) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> tenant(Long tenantId, String tenantCode, String tenantName) {
        Map<String, Object> tenant = new LinkedHashMap<>();
        tenant.put("tenantId", tenantId);
        tenant.put("tenantCode", tenantCode);
        tenant.put("tenantName", tenantName);
        return tenant;
    }

    private static Map<String, Object> company(Long tenantId, Long companyId, String companyName, String taxNum) {
        Map<String, Object> company = new LinkedHashMap<>();
        company.put("tenantId", tenantId);
        company.put("companyId", companyId);
        company.put("companyName", companyName);
        company.put("taxNum", taxNum);
        return company;
    }
}
