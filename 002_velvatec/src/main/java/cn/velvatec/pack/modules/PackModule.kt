package cn.velvatec.pack.modules

import cn.velvatec.pack.graph.PackDefinition

/**
 * 读取包内文件时的模块接口。
 *
 * 提供空的默认方法以便按需实现。
 */
interface PackModule {
    /** 模块 ID */
    val id: String

    /** 读取模式，默认 [PackReadMode.SERVER_TO_CLIENT] */
    val mode: PackReadMode get() = PackReadMode.SERVER_TO_CLIENT

    /** 初始化时调用 */
    fun onInitialize(isClientSide: Boolean) {}

    /** 开始读取前调用 */
    fun onStart(isClientSide: Boolean) {}

    /**
     * 读取单个文件并解析
     *
     * @param pathSegments 文件所在目录的路径段
     * @param fileName 文件名（含扩展名）
     * @param content 文件原始字节内容
     * @param pack 当前 pack 定义
     * @param isClientSide 是否客户端
     */
    fun read(
        pathSegments: List<String>,
        fileName: String,
        content: ByteArray,
        pack: PackDefinition,
        isClientSide: Boolean,
    )

    /** 全部读取完成后调用 */
    fun onFinish(isClientSide: Boolean) {}
}
