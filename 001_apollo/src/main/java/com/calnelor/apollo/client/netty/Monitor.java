/*
 * Keeps a fixed-size registry of method descriptions and reports timing or failures for those
 * methods over the Netty client. generateMethodId is called once per method to obtain an id. The
 * two point overloads then look that id up on each success or failure. On success they send a
 * receipt carrying the elapsed milliseconds; on failure they upload the stack trace as a log
 * message.
 */
package com.calnelor.apollo.client.netty;

import com.calnelor.apollo.client.reflection.MethodDescription;
import com.calnelor.apollo.client.utils.SealedMessageBuilder;
import com.calnelor.apollo.msg.SealedMessage;
import com.calnelor.apollo.utils.ErrorUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Monitor {
    private static final Logger log = LoggerFactory.getLogger(Monitor.class);

    public static final int MAX_NUM = 1 << 15;
    /**
     * The counter keeps increasing past MAX_NUM, so after 32768 registrations every later call
     * returns -1.
     */
    private static final AtomicInteger index = new AtomicInteger(0);
    private static final AtomicReferenceArray<MethodDescription> methodTagArr = new AtomicReferenceArray<>(MAX_NUM);


    /**
     * @param clazzName     类全名称
     * @param methodName    方法名
     * @param parameterName 参数名
     * @param parameterType 参数类型
     * @param returnType    返回值类型
     * @return 返回该方法的描述id 用来后期打点时查找使用
     */
    public static int generateMethodId(String clazzName, String methodName, List<String> parameterName,
                                       List<String> parameterType, String returnType) {
        // The description is built before the id check, so when the registry is full it is
        // discarded.
        MethodDescription methodDescription = new MethodDescription();
        methodDescription.setClazzName(clazzName);
        methodDescription.setMethodName(methodName);
        methodDescription.setParameterNameList(parameterName);
        methodDescription.setParameterTypeList(parameterType);
        methodDescription.setReturnType(returnType);
        int methodId = index.getAndIncrement();
        if (methodId >= MAX_NUM) {
            return -1;
        }
        methodTagArr.set(methodId, methodDescription);
        return methodId;
    }


    /**
     * 方法成功时的打点操作，记录耗时并发送回执消息
     *
     * @param methodId   方法打印的 id号， 用于检索方法
     * @param startNanos 开始时间点 纳秒
     * @param parameters 方法的参数，第一个为收到的消息
     */
    public static void point(int methodId, long startNanos, Object[] parameters) {
        // methodId must be an id returned by generateMethodId other than -1;
        // AtomicReferenceArray.get rejects negative and out-of-range indices. parameters[0] must
        // be a SealedMessage because of the cast below.
        MethodDescription method = methodTagArr.get(methodId);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("方法：" + method.getClazzName() + "." + method.getMethodName());
        // Integer division truncates, so 2,500,000 ns is logged as 2 ms.
        stringBuilder.append("耗时：" + ((System.nanoTime() - startNanos) / 1000000) + "(ms)");
        log.info(stringBuilder.toString());
        SealedMessage sealedMessage = SealedMessageBuilder.buildReceiptMessage((SealedMessage) parameters[0], true,
                stringBuilder.toString());
        if (null != sealedMessage) {
            // Elapsed time is measured again here, so the "costs" header can be slightly larger
            // than the logged value. The receipt is sent only when the builder returns a message.
            sealedMessage.getHeader().getOthers().put("costs", ((System.nanoTime() - startNanos) / 1000000) + "");
            NettyTCPClient.getInstance().sendMessage(sealedMessage);
        }
    }

    /**
     * 方法失败时的打点操作，上传异常日志
     *
     * @param methodId  方法打印的 id号， 用于检索方法
     * @param throwable 异常
     */
    public static void point(int methodId, Throwable throwable) {
        MethodDescription method = methodTagArr.get(methodId);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("方法：" + method.getClazzName() + "." + method.getMethodName());
        stringBuilder.append("异常：" + ErrorUtil.getStackMsg(throwable));
        SealedMessage sealedMessage = SealedMessageBuilder.buildLogUploadMessage(stringBuilder.toString(), null, false);
        // zt marks the upload as a failure, and payLoadId copies the header's userId into the
        // others map.
        sealedMessage.getHeader().getOthers().put("zt", "false");
        sealedMessage.getHeader().getOthers().put("payLoadId", sealedMessage.getHeader().getUserId());
        NettyTCPClient.getInstance().sendMessage(sealedMessage);
    }
}
