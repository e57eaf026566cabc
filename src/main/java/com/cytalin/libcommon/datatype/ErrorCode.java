/*
 * Holds the integer result codes that SDK calls use to report an outcome. Zero means success and
 * every other code is negative. The codes fall into ranges: -6xx for request handling and
 * timeouts, -7xx for the camera, -100xx for files, initialisation and assertions, -111xx for
 * licensing, -220xx for sockets, and -11017xx for security gate setup. The class is only a
 * namespace of static final int values and holds no state.
 */
package com.cytalin.libcommon.datatype;

/**
 * The type Error code.
 * CytaLin ErrorCode
 */
public class ErrorCode {


    /**
     * Success is the only non-negative value, so callers can test for any failure with a sign
     * check. These are compile-time constants, so Java copies their values into calling classes;
     * after changing a number, those callers must be recompiled.
     */
    public static final int CYTALIN_SUCC = 0;

    /**
     * The constant CYTALIN_REQUEST_HANDLER_EMPTY_RESULT. 返回数据为空
     */
    public static final int CYTALIN_REQUEST_HANDLER_EMPTY_RESULT = -601;


    /**
     * The constant CYTALIN_REQUEST_HANDLER_EXCEPTION_OCCUR. 异常
     */
    public static final int CYTALIN_REQUEST_HANDLER_EXCEPTION_OCCUR = -604;


    /**
     * The constant CYTALIN_HTTP_REQUEST_TIMEOUT_ERROR. 请求超时
     */
    public static final int CYTALIN_HTTP_REQUEST_TIMEOUT_ERROR = -617;

    /**
     * The constant CYTALIN_CAMERA_OPEN_ERROR. 相机打开失败
     */
    public static final int CYTALIN_CAMERA_OPEN_ERROR = -701;

    /**
     * The constant CYTALIN_UNEXPECTED_ERROR.  未知异常
     */
    public static final int CYTALIN_UNEXPECTED_ERROR = -10000;

    /**
     * The constant CYTALIN_CAN_NOT_OPEN_FILE_ERROR.
     */
    public static final int CYTALIN_CAN_NOT_OPEN_FILE_ERROR = -10004;

    /**
     * The constant CYTALIN_FILE_CONTENT_UNMATCH_ERROR.
     */
    public static final int CYTALIN_FILE_CONTENT_UNMATCH_ERROR = -10005;



    /**
     * The constant CYTALIN_WRITE_FILE_ERROR.
     */
    public static final int CYTALIN_WRITE_FILE_ERROR = -10006;

    /**
     * The constant CYTALIN_NOT_INITIALIZED_ERROR.
     */
    public static final int CYTALIN_NOT_INITIALIZED_ERROR = -10007;

    /**
     * The constant CYTALIN_POINTER_NULL_ERROR.
     */
    public static final int CYTALIN_POINTER_NULL_ERROR = -10008;

    /**
     * The constant CYTALIN_ASSERT_ERROR.
     */
    public static final int CYTALIN_ASSERT_ERROR = -10009;

    /**
     * The constant CYTALIN_FILE_NOT_EXIST_ERROR.
     */
    public static final int CYTALIN_FILE_NOT_EXIST_ERROR = -10012;
    /**
     * The constant CYTALIN_FILE_EXIST_ERROR.
     */
    public static final int CYTALIN_FILE_EXIST_ERROR = -10013;


    /**
     * The -100xx block is not contiguous: for example, -10010 and -10011 are not defined here.
     * Callers that map codes to messages must handle values that have no constant.
     */
    public static final int CYTALIN_MOVE_FILE_ERROR = -10014;

    /**
     * The constant CYTALIN_READ_FILE_ERROR.
     */
    public static final int CYTALIN_READ_FILE_ERROR = -10015;

    /**
     * The constant CYTALIN_CREATE_DIR_ERROR.
     */
    public static final int CYTALIN_CREATE_DIR_ERROR = -10016;


    /**
     * The constant CYTALIN_LICENSE_ERROR.
     */
    public static final int CYTALIN_LICENSE_ERROR = -11101;

    /**
     * The constant CYTALIN_THRIFT_SOCKET_OPEN_ERROR.
     */
    public static final int CYTALIN_THRIFT_SOCKET_OPEN_ERROR = -22008;



    /**
     * The constant CYTALIN_SECURITY_GATE_APP_PERMISSION_DENIED_ERROR.
     */
    public static final int CYTALIN_SECURITY_GATE_APP_PERMISSION_DENIED_ERROR = -1101700;

    /**
     * The constant CYTALIN_SECURITY_GATE_APP_DEVICE_OWNER_NOT_SET.
     */
    public static final int CYTALIN_SECURITY_GATE_APP_DEVICE_OWNER_NOT_SET = -1101701;

    /**
     * The constant CYTALIN_SECURITY_GATE_APP_SLAVE_NOT_INIT.
     */
    public static final int CYTALIN_SECURITY_GATE_APP_SLAVE_NOT_INIT = -1101702;
    /**
     * The constant CYTALIN_SECURITY_GATE_APP_CAPTOR_INIT_FAIL.
     */
    public static final int CYTALIN_SECURITY_GATE_APP_CAPTOR_INIT_FAIL = -1101703;

}
