package cn.zenrevik.offprint.download;

/**
 * The constants are grouped by their section comments, with waiting errors first and failure
 * errors after. Add new constants to the matching section.
 */
public enum DownloadError {

    /* --------此部分为等待错误---------*/
    NETWORK_DISCONNECTED, // 网络连接断开
    UNKOWN_FILE_LENGTH, // 无法取得文件长度，服务器返回的是分块的不定长内容。
    PROTOCOL_ERROR, // 网络异常
    /* ------------此部分为失败错误---------*/
    URL_GET_ERROR, // 无法获得下载的URL
    URL_PARSE_ERROR,
    OPEN_CONNECTION_ERROR,
    DOWNLOAD_WEB_ERROR,
    FILE_IO_ERROR, // 无法建立磁盘文件
    DOWNLOAD_IO_ERROR, // IO读取失败
    GET_NETSTREAM_ERROR, // 获取输入流失败
    FILE_NOT_FOUND, // 服务器未返回FILELEN，并且返回的返回值为404 Not Found
    PARAM_ERROR,
    NOT_ENOUGH_SPACE, // 磁盘空间不足 
    NET_ERROR_404, //404
    LIMITED //试听
}
