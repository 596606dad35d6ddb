package cn.velvatec.tools.util

/** An event delivered straight to the listeners of one object rather than through a bus. */
interface InlineEvent
