// Stand-in for the maker's OQS engine host: REST endpoints that build SDK commands and dispatch them to the matching @QueryHandler method, else to the default store-backed handler.
package com.calnelor.ultraman.oqsengine.sdk.host;

import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Conditions;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/oqs")
public class OqsHostController {

    private final ApplicationContext applicationContext;
    private final DefaultEntityServiceHandler defaultHandler;
    private final SpelExpressionParser parser = new SpelExpressionParser();
    private final Map<String, Expression> conditions = new ConcurrentHashMap<>();

    public OqsHostController(final ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        this.defaultHandler = new DefaultEntityServiceHandler();
        this.defaultHandler.setApplicationContext(applicationContext);
    }

    @PostMapping("/{code}")
    public ResponseEntity<Map<String, Object>> create(@PathVariable("code") String code,
                                                      @RequestBody Map<String, Object> body) {
        SingleCreateCmd cmd = SingleCreateCmd.builder().metaData(metaData(code)).body(body).build();
        return answer(() -> dispatch(cmd, defaultHandler::singleCreate));
    }

    @PutMapping("/{code}/{id}")
    public ResponseEntity<Map<String, Object>> update(@PathVariable("code") String code,
                                                      @PathVariable("id") String id,
                                                      @RequestBody Map<String, Object> body) {
        body.put("id", id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id);
        SingleUpdateCmd cmd = SingleUpdateCmd.builder().metaData(metaData(code)).id(id).body(body).build();
        return answer(() -> dispatch(cmd, defaultHandler::singleUpdate));
    }

    @DeleteMapping("/{code}/{id}")
    public ResponseEntity<Map<String, Object>> delete(@PathVariable("code") String code,
                                                      @PathVariable("id") String id) {
        SingleDeleteCmd cmd = SingleDeleteCmd.builder().metaData(metaData(code)).id(id).build();
        return answer(() -> dispatch(cmd, defaultHandler::singleDelete));
    }

    @PostMapping("/{code}/query")
    public ResponseEntity<Map<String, Object>> query(@PathVariable("code") String code,
                                                     @RequestBody(required = false) ConditionQueryRequest request) {
        if (null == request) {
            request = new ConditionQueryRequest();
        }
        if (null == request.getPageNo()) {
            request.setPageNo(1);
        }
        if (null == request.getPageSize()) {
            request.setPageSize(20);
        }
        if (null == request.getConditions()) {
            request.setConditions(new Conditions());
        }
        if (null == request.getConditions().getFields()) {
            request.getConditions().setFields(new ArrayList<>());
        }
        ConditionSearchCmd cmd = ConditionSearchCmd.builder().metaData(metaData(code)).conditionQueryRequest(request).build();
        return answer(() -> {
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> result = dispatch(cmd, defaultHandler::conditionSearch);
            return result.map(page -> {
                Map<String, Object> value = new LinkedHashMap<>();
                value.put("total", page._1);
                value.put("rows", page._2);
                return value;
            });
        });
    }

    private static Map<String, String> metaData(String code) {
        Map<String, String> metaData = new HashMap<>();
        metaData.put("code", code);
        return metaData;
    }

    /**
     * Runs the first {@code @QueryHandler} method, among the handler beans, that takes this command type and whose condition holds; else the default.
     */
    @SuppressWarnings("unchecked")
    private <C, R> Either<String, R> dispatch(C cmd, Function<C, Either<String, R>> byDefault) {
        for (Map.Entry<String, DefaultEntityServiceHandler> entry
                : applicationContext.getBeansOfType(DefaultEntityServiceHandler.class).entrySet()) {
            for (Method method : ClassUtils.getUserClass(entry.getValue()).getMethods()) {
                QueryHandler queryHandler = AnnotationUtils.findAnnotation(method, QueryHandler.class);
                if (null != queryHandler && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == cmd.getClass()
                        && holds(queryHandler.condition(), cmd)) {
                    log.debug("dispatch {} to {}.{}", cmd.getClass().getSimpleName(), entry.getKey(), method.getName());
                    return (Either<String, R>) ReflectionUtils.invokeMethod(method, entry.getValue(), cmd);
                }
            }
        }
        return byDefault.apply(cmd);
    }

    private boolean holds(String condition, Object cmd) {
        try {
            Expression expression = conditions.computeIfAbsent(condition, parser::parseExpression);
            SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding()
                    .withInstanceMethods().withRootObject(new Root(cmd)).build();
            return Boolean.TRUE.equals(expression.getValue(context, Boolean.class));
        } catch (Exception e) {
            log.warn("condition [{}] failed: {}", condition, e.getMessage());
            return false;
        }
    }

    private static ResponseEntity<Map<String, Object>> answer(Supplier<Either<String, ?>> call) {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            Either<String, ?> result = call.get();
            answer.put("ok", result.isRight());
            if (result.isRight()) {
                answer.put("value", result.get());
                return ResponseEntity.ok(answer);
            }
            answer.put("message", result.getLeft());
            return ResponseEntity.badRequest().body(answer);
        } catch (RuntimeException e) {
            log.error("oqs command failed", e);
            answer.put("ok", false);
            answer.put("message", String.valueOf(e.getMessage()));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(answer);
        }
    }

    /**
     * SpEL root: the conditions name the command {@code msg}.
     */
    public static final class Root {
        private final Object msg;

        Root(Object msg) {
            this.msg = msg;
        }

        public Object getMsg() {
            return msg;
        }
    }
}
