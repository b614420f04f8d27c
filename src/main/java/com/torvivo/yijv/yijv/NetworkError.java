/*
 * Enumerates kinds of request failure, each carrying a fixed display message that getMessage
 * returns unchanged.
 */
package com.torvivo.yijv.yijv;

public enum NetworkError {
    INVALID_RESPONSE("无效的服务器响应"),
    NO_DATA("未接收到数据"),
    PARSING_FAILED("数据解析失败"),
    API_ERROR("接口错误"),
    EMPTY_DATA("数据为空"),
    INVALID_URL("无效的请求地址"),
    NETWORK_EXCEPTION("网络异常（小米设备）");

    private final String message;

    NetworkError(String message) {
        this.message = message;
    }

    public final String getMessage() {
        return message;
    }
}
