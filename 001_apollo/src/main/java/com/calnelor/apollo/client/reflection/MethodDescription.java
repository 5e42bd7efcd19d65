/*
 * Plain mutable holder for one method's class name, method name, parameter names and types, and
 * return type, all as strings. Only the class and method names have getters.
 */
package com.calnelor.apollo.client.reflection;

import java.util.List;

/**
 * Describes a method watched by Monitor: its class, name, parameters and return type.
 */
public class MethodDescription {

    private String clazzName;
    private String methodName;
    /**
     * The setters keep the lists they are given, not copies, so later changes to those lists show
     * up here.
     */
    private List<String> parameterNameList;
    private List<String> parameterTypeList;
    private String returnType;

    public String getClazzName() {
        return clazzName;
    }

    public void setClazzName(String clazzName) {
        this.clazzName = clazzName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setParameterNameList(List<String> parameterNameList) {
        this.parameterNameList = parameterNameList;
    }

    public void setParameterTypeList(List<String> parameterTypeList) {
        this.parameterTypeList = parameterTypeList;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }
}
