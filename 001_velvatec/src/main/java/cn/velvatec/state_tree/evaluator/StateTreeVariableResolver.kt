/*
 * Reads and writes named variables directly on whichever context is passed in as root.
 */
package cn.velvatec.state_tree.evaluator

import org.apache.commons.scxml2.Context

object StateTreeVariableResolver {
    fun getVar(rootCtx: Context, name: String): Any? = rootCtx.get(name)

    fun setVar(rootCtx: Context, name: String, value: Any?) {
        rootCtx.set(name, value)
    }
}
