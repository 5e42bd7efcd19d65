// Stand-in for the xxl-job admin 2.2.0 (plain): login, job infos, executor registry and callbacks, and a trigger that runs a job on a registered executor.
package com.calnelor.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.util.DigestUtils;

/**
 * Under /xxl-job-admin: POST /login (form userName, password; sets the XXL_JOB_LOGIN_IDENTITY cookie);
 * with that cookie POST /jobinfo/add, /jobinfo/update (forms), /jobinfo/start?id=, /jobinfo/stop?id=, /jobinfo/remove?id=,
 * GET /jobinfo/list; from executors POST /api/registry, /api/registryRemove, /api/callback (JSON, XXL-JOB-ACCESS-TOKEN);
 * POST /jobinfo/trigger?id= or ?executorHandler=, optional executorParam=: POSTs the TriggerParam to the first registered
 * executor's /run and answers the job's result from its callback ({code,msg,content}). Jobs are run only when triggered.
 */
public final class XxlJobAdminStandIn {

    private static final Logger log = LoggerFactory.getLogger(XxlJobAdminStandIn.class);
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String COOKIE = "XXL_JOB_LOGIN_IDENTITY";

    private final String username;
    private final String identity;
    private final String passwordMd5;
    private final String accessToken;
    /**
     * Jobs live only in this in-memory map and are lost when the process stops, unlike the xxl-job
     * admin, which keeps them in its database.
     */
    private final Map<Integer, Map<String, String>> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger jobIds = new AtomicInteger();
    private final AtomicLong logIds = new AtomicLong();
    /**
     * Addresses go into one set regardless of registryGroup or registryKey, whereas the admin
     * stores them per executor app name and runs a job only on its own group.
     */
    private final Set<String> executors = ConcurrentHashMap.newKeySet();
    private final Map<Long, CompletableFuture<Map<String, Object>>> results = new ConcurrentHashMap<>();
    private final HttpClient client = HttpClient.newHttpClient();
    private final HttpServer server;

    private XxlJobAdminStandIn(int port, String username, String password, String accessToken) throws IOException {
        this.username = username;
        this.passwordMd5 = DigestUtils.md5DigestAsHex(password.getBytes(StandardCharsets.UTF_8));
        // like the real admin: the identity is the user's JSON in hex
        this.identity = new BigInteger(("{\"username\":\"" + username + "\",\"password\":\"" + passwordMd5 + "\"}")
                .getBytes(StandardCharsets.UTF_8)).toString(16);
        this.accessToken = accessToken;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/xxl-job-admin/", this::handle);
        server.start();
        log.info("xxl-job admin stand-in on http://127.0.0.1:{}/xxl-job-admin", port());
    }

    /** Starts on the port (0: any free one) with the user admin/123456 and no access token. */
    public static XxlJobAdminStandIn start(int port) throws IOException {
        return new XxlJobAdminStandIn(port, "admin", "123456", "");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The job infos kept, by id (each a copy of its form fields plus triggerStatus). */
    public Map<Integer, Map<String, String>> jobs() {
        return jobs;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/xxl-job-admin".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
            if (path.startsWith("/api/")) {
                if (!accessToken.isEmpty() && !accessToken.equals(exchange.getRequestHeaders().getFirst("XXL-JOB-ACCESS-TOKEN"))) {
                    send(exchange, fail("The access token is wrong."));
                    return;
                }
                send(exchange, api(path, body));
                return;
            }
            form.putAll(form(body));
            if ("/login".equals(path)) {
                if (!username.equals(form.get("userName")) || !passwordMd5.equals(md5(form.get("password")))) {
                    send(exchange, fail("账号或密码错误"));
                    return;
                }
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + identity + "; Path=/");
                send(exchange, ok(null));
            } else if ("/jobinfo/trigger".equals(path)) {
                // Served without the login cookie here; the admin requires login for its trigger
                // action.
                send(exchange, trigger(form));
            } else if (!loggedIn(exchange)) {
                send(exchange, fail("请先登录"));
            } else {
                send(exchange, jobInfo(path, form));
            }
        } catch (Exception e) {
            log.error("xxl-job admin stand-in failed on {}", exchange.getRequestURI(), e);
            send(exchange, fail(String.valueOf(e.getMessage())));
        }
    }

    private Object api(String path, String body) throws IOException {
        if ("/api/callback".equals(path)) {
            for (Map<?, ?> callback : JSON.readValue(body, Map[].class)) {
                Long logId = ((Number) callback.get("logId")).longValue();
                log.info("callback of log {}: {}", logId, callback.get("executeResult"));
                results.computeIfAbsent(logId, id -> new CompletableFuture<>())
                        .complete(new LinkedHashMap<>((Map<String, Object>) callback.get("executeResult")));
            }
        } else {
            String address = String.valueOf(JSON.readValue(body, Map.class).get("registryValue"));
            if ("/api/registry".equals(path)) {
                executors.add(address);
            } else {
                executors.remove(address);
            }
        }
        return ok(null);
    }

    private Object jobInfo(String path, Map<String, String> form) {
        Integer id = form.containsKey("id") ? Integer.valueOf(form.get("id")) : null;
        Map<String, String> job = null == id ? null : jobs.get(id);
        switch (path) {
            case "/jobinfo/add":
            case "/jobinfo/update":
                boolean add = path.endsWith("add");
                if (!add && null == job) {
                    return fail("任务ID不存在");
                }
                for (String field : List.of("jobDesc", "author", "executorHandler")) {
                    if (isBlank(form.get(field)) && (add || form.containsKey(field))) {
                        return fail(field + " 不能为空");
                    }
                }
                // No job group is checked here, while the admin rejects a job whose jobGroup does
                // not exist.
                if (!CronExpression.isValidExpression(form.get("jobCron"))) {
                    return fail("Cron格式非法");
                }
                if (add) {
                    id = jobIds.incrementAndGet();
                    job = new ConcurrentHashMap<>(Map.of("triggerStatus", "0"));
                    jobs.put(id, job);
                }
                job.putAll(form);
                job.put("id", String.valueOf(id));
                return ok(add ? String.valueOf(id) : null);
            case "/jobinfo/start":
            case "/jobinfo/stop":
                if (null == job) {
                    return fail("任务ID不存在");
                }
                // Only flips triggerStatus; the admin's scheduler would then fire the job on its
                // cron, but nothing runs here until a trigger call.
                job.put("triggerStatus", path.endsWith("start") ? "1" : "0");
                return ok(null);
            case "/jobinfo/remove":
                if (null != id) {
                    jobs.remove(id);
                }
                return ok(null);
            case "/jobinfo/list":
                return new ArrayList<>(jobs.values());
            default:
                return fail("no such action " + path);
        }
    }

    private Object trigger(Map<String, String> form) throws Exception {
        Map<String, String> job = form.containsKey("id") ? jobs.get(Integer.valueOf(form.get("id"))) : null;
        String handler = null != job ? job.get("executorHandler") : form.get("executorHandler");
        if (isBlank(handler)) {
            return fail("任务不存在");
        }
        for (int i = 0; i < 100 && executors.isEmpty(); i++) {
            Thread.sleep(100L);
        }
        if (executors.isEmpty()) {
            return fail("no executor registered");
        }
        // Takes whichever address the set yields first and ignores route strategy, which the admin
        // applies over its group's addresses.
        String address = executors.iterator().next();
        long logId = logIds.incrementAndGet();
        CompletableFuture<Map<String, Object>> result = results.computeIfAbsent(logId, key -> new CompletableFuture<>());
        Map<String, Object> param = new LinkedHashMap<>();
        param.put("jobId", null != job ? Integer.valueOf(job.get("id")) : Math.abs(handler.hashCode()));
        param.put("executorHandler", handler);
        param.put("executorParams", form.getOrDefault("executorParam", null != job ? job.get("executorParam") : ""));
        param.put("executorBlockStrategy", "SERIAL_EXECUTION");
        param.put("executorTimeout", 0);
        param.put("logId", logId);
        param.put("logDateTime", System.currentTimeMillis());
        param.put("glueType", "BEAN");
        param.put("glueSource", "");
        param.put("glueUpdatetime", 0);
        param.put("broadcastIndex", 0);
        param.put("broadcastTotal", 1);
        HttpRequest request = HttpRequest.newBuilder(URI.create(address + (address.endsWith("/") ? "" : "/") + "run"))
                .header("Content-Type", "application/json;charset=UTF-8")
                .header("XXL-JOB-ACCESS-TOKEN", accessToken)
                .POST(HttpRequest.BodyPublishers.ofByteArray(JSON.writeValueAsBytes(param))).build();
        Map<String, Object> answer = JSON.readValue(client.send(request, HttpResponse.BodyHandlers.ofString()).body(), Map.class);
        log.info("triggered {} ({}) on {}: {}", handler, param.get("executorParams"), address, answer);
        if (!Integer.valueOf(200).equals(answer.get("code"))) {
            return answer;
        }
        try {
            // Blocks up to 120 seconds for the callback; the admin instead answers success as soon
            // as the trigger is queued.
            return result.get(120, TimeUnit.SECONDS);
        } finally {
            results.remove(logId);
        }
    }

    private boolean loggedIn(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && COOKIE.equals(pair[0]) && identity.equals(pair[1].replace("\"", ""))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (null != encoded && !encoded.isBlank()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static String md5(String value) {
        return null == value ? null : DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isBlank(String value) {
        return null == value || value.isBlank();
    }

    private static Map<String, Object> ok(Object content) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 200);
        answer.put("msg", null);
        answer.put("content", content);
        return answer;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> answer = ok(null);
        answer.put("code", 500);
        answer.put("msg", msg);
        return answer;
    }

    private static void send(HttpExchange exchange, Object answer) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
