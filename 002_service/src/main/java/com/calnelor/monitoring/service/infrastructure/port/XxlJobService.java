/*
 * Feign client for xxl-job-admin job management. Add and update send the whole XxlJobInfo as an
 * urlencoded form body built by FormExpander. Remove, start and stop put only the request's id
 * into the query string through IdExpander. Each call maps the admin reply into XxlJobResponse.
 */
package com.calnelor.monitoring.service.infrastructure.port;

import com.calnelor.monitoring.service.infrastructure.constract.XxlJobInfo;
import com.calnelor.monitoring.service.infrastructure.constract.XxlJobRequest;
import com.calnelor.monitoring.service.infrastructure.constract.XxlJobResponse;
import com.calnelor.monitoring.service.infrastructure.feign.ApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import feign.Body;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

/**
 * xxl-job-admin 任务管理接口(表单提交, 应答为 ReturnT 的 code/msg/content)
 */
public interface XxlJobService extends ApiClient.Api {

    @RequestLine("POST /jobinfo/add")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @Body("{form}")
    XxlJobResponse addJobInfo(@Param(value = "form", expander = FormExpander.class) XxlJobInfo jobInfo);

    @RequestLine("POST /jobinfo/update")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @Body("{form}")
    XxlJobResponse updateJobInfo(@Param(value = "form", expander = FormExpander.class) XxlJobInfo jobInfo);

    /**
     * These calls send no body; the only parameter travels in the URL.
     */
    @RequestLine("POST /jobinfo/remove?id={id}")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    XxlJobResponse removeJobInfo(@Param(value = "id", expander = IdExpander.class) XxlJobRequest request);

    @RequestLine("POST /jobinfo/start?id={id}")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    XxlJobResponse startJobInfo(@Param(value = "id", expander = IdExpander.class) XxlJobRequest request);

    @RequestLine("POST /jobinfo/stop?id={id}")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    XxlJobResponse stopJobInfo(@Param(value = "id", expander = IdExpander.class) XxlJobRequest request);

    /**
     * 把任务信息编码为 application/x-www-form-urlencoded 表单(空值不提交);
     * 调度类型为 CRON 时同时提交 xxl-job-admin 2.2.0 读取的 jobCron.
     */
    class FormExpander implements Param.Expander {

        private static final Gson GSON = new Gson();

        @Override
        public String expand(Object value) {
            // Gson names properties after the Java fields and leaves out null fields by default,
            // which is how empty values stay out of the form. A value that does not serialize to a
            // JSON object makes getAsJsonObject throw.
            JsonObject fields = GSON.toJsonTree(value).getAsJsonObject();
            // For example, scheduleType CRON with scheduleConf "0 0/5 * * * ?" and no jobCron adds
            // jobCron=0+0%2F5+*+*+*+%3F to the form.
            if (fields.has("scheduleConf") && !fields.has("jobCron")
                    && "CRON".equals(fields.has("scheduleType") ? fields.get("scheduleType").getAsString() : null)) {
                fields.add("jobCron", fields.get("scheduleConf"));
            }
            StringJoiner form = new StringJoiner("&");
            for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                // Nested objects and arrays are dropped; only strings, numbers and booleans become
                // key=value pairs, such as a boolean true becoming name=true.
                if (field.getValue().isJsonPrimitive()) {
                    form.add(encode(field.getKey()) + "=" + encode(field.getValue().getAsString()));
                }
            }
            return form.toString();
        }

        private static String encode(String value) {
            // Form encoding turns spaces into + and escapes reserved characters such as / and ?,
            // while letters, digits, '.', '-', '*' and '_' pass through.
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
    }

    /**
     * 取请求中的任务id.
     */
    class IdExpander implements Param.Expander {

        @Override
        public String expand(Object value) {
            // A value that is not an XxlJobRequest throws ClassCastException.
            return String.valueOf(((XxlJobRequest) value).getId());
        }
    }
}
