package cn.velvatec.tools.storage.core.base

/** 本地文件系统中的抽屉版面模型。 */
enum class LocalStorageBoard { NPC, STATE_TREE, ANIMATION_GRAPH, ACTION, SKILL, NOTIFICATION, TAG, ATTRIBUTE, INPUT_MAPPING, RESOURCE, OTHERS }
