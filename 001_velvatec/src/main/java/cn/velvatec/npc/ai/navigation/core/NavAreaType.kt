package cn.velvatec.npc.ai.navigation.core
