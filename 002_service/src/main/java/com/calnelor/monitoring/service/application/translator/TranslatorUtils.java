/*
 * Static conversion helpers that MapStruct mappers pick by the name in each @Named qualifier. They
 * turn lists, maps, strings, epoch timestamps, booleans and enums into strings or typed values.
 * The methods share no state and can be used in any order. The private constructor throws, so the
 * class is never instantiated.
 */
package com.calnelor.monitoring.service.application.translator;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.calnelor.general.utils.DateUtil;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.json.JsonUtil;
import com.calnelor.monitoring.service.infrastructure.utils.CommonUtils;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.BusinessStatus;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.Env;
import com.calnelor.ultraman.app.monitoringplatform.metadata.dict.IndexDataType;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.mapstruct.Named;

public final class TranslatorUtils {

  @Named( "joinList" )
  public static String join(List<String> list){
    return CommonUtils.join(list, ",");
  }

  @Named( "asJson" )
  public static String asJson(final Map<String, String> map){
    // A null or empty map yields null rather than an empty JSON object.
    return MapUtils.isEmpty(map) ? null : JsonUtil.toJsonString(map);
  }

  @Named( "asInteger" )
  public static Integer asInteger(final String value){
    return GeneralUtil.asInteger(value);
  }

  @Named( "asLong" )
  public static Long asLong(final String value){
    return CommonUtils.parseLong(value);
  }

  @Named( "asLocalDateTime" )
  public static LocalDateTime asLocalDateTime(final long timestamp) {
    return DateUtil.toLocalDateTime(timestamp);
  }

  @Named( "asDate" )
  public static Date asDate(final long timestamp) {
    return DateUtil.toDate(timestamp);
  }

  @Named( "asBusinessStatus" )
  public static String asBusinessStatus(final boolean success){
    // Starts from FAILED, so false gives the FAILED code and only true switches to SUCCESS.
    BusinessStatus businessStatus = BusinessStatus.FAILED;
    if( success ){
      businessStatus = BusinessStatus.SUCCESS;
    }
    return businessStatus.code();
  }

  @Named( "getEnv" )
  public static String getEnv(final String envValue){
    // Returns the code of the Env matched by fromCode, or null when fromCode finds no match.
    return Optional.ofNullable(Env.fromCode(envValue)).map(Env::code).orElse(null);
  }

  @Named( "indexData" )
  public static String indexData(final Map<String, List<String>> indexData) {
    // Each key's list is joined with "||", then entries with ";" and key from value with ":". For
    // example {a:[x,y], b:[z]} becomes "a:x||y;b:z", in the map's iteration order. Guava's Joiner
    // throws NullPointerException on a null list element, since skipNulls is not used here.
    final Map<String, String> entries = Maps.transformEntries(indexData, (k, v)-> Joiner.on( "||").join(v));
    return Joiner.on(";").withKeyValueSeparator(":").join(entries);
  }

  @Named( "joinString" )
  public static String joinString(final List<String> values) {
    // Null entries are dropped, so ["a", null, "b"] gives "a;b".
    return Joiner.on(";").skipNulls().join(values);
  }

  @Named( "asIndexDataTypeCode" )
  public static String asIndexDataTypeCode(final IndexDataType indexDataType) {
    // A null enum maps to null instead of throwing.
    return Optional.ofNullable(indexDataType).map(IndexDataType::code).orElse(null);
  }

  private TranslatorUtils() {
    // Throwing here also blocks instantiation through reflection.
    throw new UnsupportedOperationException( "This is a utility class and cannot be instantiated" );
  }
}
