/*
 * Collects schema errors for the whole process. `reset` clears them, `addAll` appends a batch, and
 * `getAll` returns a copied snapshot, with each access locking the same list.
 */
package cn.velvatec.animation_graph.variable

/**
 * 校验错误收集器
 */
object VariableSchemaReporter{

    private val errors = mutableListOf<VariableSchemaError>()

    fun reset(){
        synchronized(errors){ errors.clear() }
    }

    fun addAll(newErrors: Collection<VariableSchemaError>){
        if (newErrors.isEmpty()) return
        synchronized(errors){ errors += newErrors }
    }

    fun getAll(): List<VariableSchemaError>{
        return synchronized(errors){ errors.toList() }
    }
}
