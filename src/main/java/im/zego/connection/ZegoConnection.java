/*
 * Public facade for the long-connection module. The static methods create and destroy the instance
 * and configure log files by passing straight to the internal implementation. The abstract methods
 * declare logging, HTTP and net-agent operations. For the net agent, setters supply name-server
 * addresses, custom and backup IPs, a default domain and a user ID, and netAgentInit starts the
 * agent with options. netAgentConnect opens a long connection and returns a result code.
 * netAgentStartHttpRequest delivers its response through the callback passed with the request.
 * netAgentClose closes by handle, and netAgentUninit tears the agent down, while netHttpInit and
 * netHttpUninit pair up the same way for the network-request part.
 */
package im.zego.connection;

import android.app.Application;

import im.zego.connection.callback.IZegoConnectionEventHandler;
import im.zego.connection.callback.IZegoNetAgentHttpResponseCallback;
import im.zego.connection.constants.ZegoCustomLogLevel;
import im.zego.connection.constants.ZegoServerSourceType;
import im.zego.connection.entity.ZegoCustomLogUploadReq;
import im.zego.connection.entity.ZegoNSAddressConfig;
import im.zego.connection.entity.ZegoNetAgentAddressConfig;
import im.zego.connection.entity.ZegoNetAgentHttpRequest;
import im.zego.connection.entity.ZegoNetAgentOptions;
import im.zego.connection.internal.ZegoConnectionImpl;

import java.util.ArrayList;

/**
 * 连接(长链)模块
 *
 */
public abstract class ZegoConnection {

    /**
     * 创建连接模块实例
     *
     * @param app          Application
     * @param eventHandler 回调接口实例
     * @return 连接模块实例
     */
    public static ZegoConnection createConnection(Application app, IZegoConnectionEventHandler eventHandler) {
        // The Application and handler are passed on unchanged. The result is typed as this
        // abstract class, so callers see only the methods declared here, whatever concrete class
        // the implementation returns.
        return ZegoConnectionImpl.createConnection(app, eventHandler);
    }

    /**
     * 销毁
     */
    public static void destroyConnection() {
        // Static and argument-free, so it ends the module through state the implementation holds,
        // not through a reference the caller keeps.
        ZegoConnectionImpl.destroyConnection();
    }

    /**
     * 设置日志文件
     *
     * @param logFile 日志文件
     */
    public static void setLogFile(String logFile) {
        // Log file settings are static, so they can be applied before any connection instance is
        // created.
        ZegoConnectionImpl.setLogFile(logFile);
    }

    /**
     * 设置自定义日志路径
     *
     * @param filePath 日志文件路径
     * @param module   模块名称
     * @param subModule 子模块名称
     * @return 是否设置成功
     */
    public static boolean setCustomLogFile(String filePath, String module, String subModule) {
        // The boolean comes straight from the implementation; false reports that the custom log
        // path for this module and sub-module was not set.
        return ZegoConnectionImpl.setCustomLogFile(filePath, module, subModule);
    }

    /**
     * 输出自定义日志
     *
     * @param content 日志内容
     * @param logLevel 日志等级
     */
    public abstract void writeCustomLog(String content, ZegoCustomLogLevel logLevel);
    /**
     * 上传自定义日志
     *
     * @param reqParams 上传请求参数
     */
    public abstract void uploadCustomLog(ZegoCustomLogUploadReq reqParams);

    /**
     * 网络请求模块初始化
     */
    public abstract void netHttpInit();

    /**
     * 网络请求反初始化
     */
    public abstract void netHttpUninit();

    /**
     * 设置自定义的服务器地址信息
     *
     * @param nsAddressConfigList 地址配置数组
     * @param sourceType          信息源
     */
    public abstract void setZegoNsAddressInfo(ArrayList<ZegoNSAddressConfig> nsAddressConfigList, ZegoServerSourceType sourceType);


    /**
     * 设置该netagent所有自定义ips
     *
     * @param addressInfo 地址配置信息
     */
    public abstract void setNetAgentAddressInfo(ZegoNetAgentAddressConfig addressInfo);


    /**
     * 设置netagent里用户的备用ips信息
     *
     * @param backupIps 地址ips组合字串
     */
    public abstract void setNetAgentBackupIps(String backupIps);

    /**
     * 设置netagent里缺省的默认域名
     *
     * @param domainName 域名
     */
    public abstract void setNetAgentDefaultDomain(String domainName);

    /**
     * 设置netagent里用户的user id
     *
     * @param userId 用户ID
     */
    public abstract void setNetAgentUserID(String userId);

    /**
     * netagent初始化
     *
     * @param agentOptions 启动参数
     */
    public abstract void netAgentInit(ZegoNetAgentOptions agentOptions);

    /**
     * 建立长连接调用方法
     *
     * @param connectHost 连接的主机
     * @param connectPort 端口号
     * @return 结果码
     */
    public abstract int netAgentConnect(String connectHost, int connectPort);

    /**
     * 发送http请求
     *
     * @param requestInfo             请求信息
     * @param httpResponseCallbackRef 回调实例
     */
    public abstract void netAgentStartHttpRequest(ZegoNetAgentHttpRequest requestInfo, IZegoNetAgentHttpResponseCallback httpResponseCallbackRef);

    /**
     * 关闭指定handle的连接
     *
     * @param connectHandle 连接handle
     */
    public abstract void netAgentClose(long connectHandle);

    /**
     * netagent反初始化
     */
    public abstract void netAgentUninit();
}
