/*
 * Handles warnRule entity-service commands with custom logic for search and delete. The search
 * first loads the companies of the current user's tenant and collects their tax numbers. It then
 * runs a joined paged query limited to those tax numbers and passes each record through
 * CommonUtils.replaceKey. It returns the total and the records as a Right result. The delete
 * parses the id, loads the rule and hands it to WarnRuleService, all inside
 * handlerSupport.wrapTry.
 */
package com.calnelor.monitoring.service.application.handler;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.monitoring.service.application.serivce.WarnRuleService;
import com.calnelor.monitoring.service.infrastructure.adapter.UserCenterAdapter;
import com.calnelor.monitoring.service.infrastructure.constract.CompanyContent;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.dao.WarnRuleDao;
import com.calnelor.monitoring.service.infrastructure.repository.mysql.entity.WarnRuleEntity;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.monitoring.service.infrastructure.utils.HandlerSupport;
import com.calnelor.monitoring.service.infrastructure.utils.ValidatorUtils;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

/**
 * 预警规则处理器.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class WarnRuleHandler extends DefaultEntityServiceHandler {

    /**
     * All four final fields are filled through the constructor that Lombok's
     * RequiredArgsConstructor generates.
     */
    private final HandlerSupport handlerSupport;
    private final WarnRuleDao warnRuleDao;
    private final UserCenterAdapter userCenterAdapter;
    private final WarnRuleService warnRuleService;

    /**
     * 查询.
     *
     * @param cmd 查询命令
     * @return 查询结果
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('warnRule')")
    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        // 获取租户拥有公司的税号信息
        IAuthorizedUser user = UserInfoHolder.get();
        // Companies are fetched from the user center on every search, keyed by the tenant id of
        // the user in UserInfoHolder.
        List<CompanyContent> companies = userCenterAdapter.getCompanies(user.getTenantId());
        // Collecting into a Set drops duplicate tax numbers shared by several companies.
        Set<String> taxNos = companies.stream().map(CompanyContent::getTaxNum).collect(Collectors.toSet());
        ConditionQueryRequest request = cmd.getConditionQueryRequest();
        IPage<Map<String, Object>> pageResult = warnRuleDao.findJoinPageByCondition(request, taxNos);
        List<Map<String, Object>> records = pageResult.getRecords().stream().map(CommonUtils::replaceKey).collect(Collectors.toList());
        // IPage reports its total as a long, so GeneralUtil.asInteger converts it to fit the
        // Integer slot of the tuple.
        return Either.right(Tuple.of(GeneralUtil.asInteger(pageResult.getTotal()), records));
    }

    /**
     * 预警规则删除.
     *
     * @param cmd 删除命令
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('warnRule')")
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        // The lambda and the failure message go to wrapTry, which produces the Either result.
        return handlerSupport.wrapTry(() -> {
            Long id = CommonUtils.parseLong(cmd.getId());
            // An id that CommonUtils.parseLong cannot turn into a Long arrives here as null, and
            // the raw id is put into the message.
            ValidatorUtils.isNull(id, "{}无效", cmd.getId());
            WarnRuleEntity warnRuleEntity = warnRuleDao.findOneById(id);
            ValidatorUtils.isNull(warnRuleEntity, "{}未查到有效数据", id);
            // The service receives the loaded entity, not just its id.
            warnRuleService.deleteWarnRule(warnRuleEntity);
            // Reports one deleted rule when every earlier step completes.
            return 1;
        }, "预警规则删除失败");
    }
}
