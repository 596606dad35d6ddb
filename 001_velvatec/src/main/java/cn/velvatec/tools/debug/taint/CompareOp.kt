/*
 * Comparison operators for conditions: equality and its negation only.
 */
package cn.velvatec.tools.debug.taint

enum class CompareOp { EQ, NEQ }
