/*
 * Checks that when a later page of the tenant's companies fails, the adapter still answers the
 * companies from the pages that succeeded but writes nothing to Redis, so a partial list is not
 * kept as the whole one.
 */
package com.calnelor.monitoring.service.infrastructure.adapter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.general.cache.RedisService;
import com.calnelor.monitoring.service.infrastructure.configuration.setting.CommonProperties;
import com.calnelor.monitoring.service.infrastructure.constract.CompanyContent;
import com.calnelor.monitoring.service.infrastructure.constract.CompanyResult;
import com.calnelor.monitoring.service.infrastructure.port.UserCenterService;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The tenant's companies, read page by page from the user center and cached whole. */
class UserCenterAdapterTest {

    @Test
    void aFailedLaterPageIsNotCachedAsTheWholeList() {
        UserCenterService userCenter = mock(UserCenterService.class);
        // The unstubbed Redis mock answers null from get and ignores set, so a cache read finds
        // nothing and any write is only recorded for the check below.
        RedisService redis = mock(RedisService.class);
        when(userCenter.getCompanies(7L, null, 1, 100)).thenReturn(page("1"));
        // Both pages report 150 companies in all, so at 100 per page a page 2 is needed; its code
        // "0" makes it the failed one, against "1" on page 1.
        when(userCenter.getCompanies(7L, null, 2, 100)).thenReturn(page("0"));

        // Only page 1's 100 companies come back; the failed page adds none.
        assertThat(new UserCenterAdapter(new CommonProperties(), redis, userCenter).getCompanies(7L)).hasSize(100);
        verify(redis, never()).set(any(), any(), anyLong(), any());
    }

    /** A page of 100 of the tenant's 150 companies. */
    private static ResponseEntity<CompanyResult> page(String code) {
        CompanyResult result = new CompanyResult();
        result.setContent(Collections.nCopies(100, new CompanyContent()));
        result.setTotalElements(150);
        ResponseEntity<CompanyResult> response = new ResponseEntity<>();
        response.setCode(code);
        response.setResult(result);
        return response;
    }
}
