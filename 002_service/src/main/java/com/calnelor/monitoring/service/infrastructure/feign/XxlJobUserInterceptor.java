/*
 * Logs in to the job admin server and attaches the returned login identity as a cookie to every
 * Feign request. apply calls getLoginIdentity. That method returns the identity cached in Redis
 * under a fixed key, or it posts the configured credentials to the admin login endpoint and caches
 * the returned cookie value for 20 minutes. A cache miss therefore costs one extra HTTP round trip
 * before the real call.
 */
package com.calnelor.monitoring.service.infrastructure.feign;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.calnelor.general.cache.RedisService;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.net.HttpCookie;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * 调用xxlJob需要登录，每次调用api时候需要设置cookie
 * 登录后存放到redis缓存，过期时间20分钟
 */
public class XxlJobUserInterceptor implements RequestInterceptor {

    private final String username;

    private final String password;

    private final String adminAddresses;

    private final RedisService redisService;

    public XxlJobUserInterceptor(final String username,
                                 final String password,
                                 final String adminAddresses,
                                 final RedisService redisService) {
        this.username = username;
        this.password = password;
        this.adminAddresses = adminAddresses;
        this.redisService = redisService;
    }

    @Override
    public void apply(RequestTemplate template) {
        // The lookup, and possibly a login, runs on every request before the header is built. A
        // failed login throws here and aborts the Feign call.
        HttpCookie cookie = new HttpCookie("XXL_JOB_LOGIN_IDENTITY", getLoginIdentity());
        template.header("Cookie", cookie.toString());
    }

    /**
     * 获取xxlJob当前登录者标识
     */
    public String getLoginIdentity() {
        String key = "xxlJobAdmin";
        Object obj = redisService.get(key);
        // On a cache hit no login is made; the cached object is returned through toString.
        if (null != obj) return obj.toString();
        String loginUrl = adminAddresses + "/login";
        HttpRequest request = HttpUtil.createPost(loginUrl);
        String body = String.format("userName=%s&password=%s&ifRemember=on", this.username, this.password);
        request.body(body);
        final HttpResponse httpResponse = request.execute();
        // A login response without the identity cookie throws a RuntimeException, and nothing is
        // cached.
        String identity = Optional.ofNullable(httpResponse.getCookie("XXL_JOB_LOGIN_IDENTITY"))
                .map(HttpCookie::getValue)
                .orElseThrow(() -> new RuntimeException("xxlJob admin login fail"));
        // A blank cookie value is still returned but is not cached, so the next call logs in
        // again.
        if (StringUtils.isNotBlank(identity)) {
            redisService.set(key, identity, 20L, TimeUnit.MINUTES);
        }
        return identity;
    }
}
