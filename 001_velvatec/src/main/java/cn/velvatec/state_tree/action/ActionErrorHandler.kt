/*
 * Shared helpers for the state tree's SCXML actions: they check inputs, catch or rethrow failures,
 * and log with a "StateTree: " prefix to DbeNpc.LOGGER. The validation helpers log a warning and
 * report failure by returning false or null instead of throwing. The safeExecute variants catch
 * exceptions and log them, while handleSystemError logs and then rethrows.
 */
package cn.velvatec.state_tree.action

import cn.velvatec.npc.DbeNpc
import net.minecraft.world.entity.Entity
import org.apache.commons.scxml2.ActionExecutionContext

object ActionErrorHandler {

    fun validateEntity(entity: Entity?, context: String): Boolean {
        if (entity == null) {
            logBusinessError("Entity not found in context: $context")
            return false
        }
        return true
    }

    fun validateEntityFromContext(exctx: ActionExecutionContext, actionName: String): Entity? {
        // A missing key and a value of another type both give null, because as? does not throw.
        val entity = exctx.getGlobalContext().get("entity") as? Entity
        if (entity == null) {
            logBusinessError("$actionName: Entity not found in SCXML context")
        }
        return entity
    }

    fun validateNotEmpty(value: String?, paramName: String, context: String): Boolean {
        // Null and "" fail, but a blank string such as " " passes because isNullOrEmpty does not
        // trim.
        if (value.isNullOrEmpty()) {
            logBusinessError("$context: $paramName is required")
            return false
        }
        return true
    }

    fun handleBusinessError(message: String, entity: Entity? = null): Boolean {
        val fullMessage = if (entity != null) {
            "$message for entity ${entity.uuid}"
        } else {
            message
        }
        logBusinessError(fullMessage)
        // Always returns false after a warn-level log, with " for entity <uuid>" appended when an
        // entity is given.
        return false
    }

    fun handleSystemError(message: String, exception: Throwable, entity: Entity? = null): Nothing {
        val fullMessage = if (entity != null) {
            "$message for entity ${entity.uuid}"
        } else {
            message
        }
        logSystemError(fullMessage, exception)
        // Throws a RuntimeException that carries the same message and keeps the original as its
        // cause, which is why the return type is Nothing.
        throw RuntimeException(fullMessage, exception)
    }

    /**
     * Returns true, or on any Exception logs "<context> failed" with the stack trace and returns
     * false; Error subclasses are not caught.
     */
    inline fun safeExecute(
        context: String,
        entity: Entity? = null,
        action: () -> Unit
    ): Boolean {
        return try {
            action()
            true
        } catch (e: Exception) {
            val fullMessage = if (entity != null) {
                "$context failed for entity ${entity.uuid}"
            } else {
                "$context failed"
            }
            logSystemError(fullMessage, e)
            false
        }
    }

    /**
     * On success returns the action's value; on an Exception it logs as safeExecute does and
     * returns defaultValue.
     */
    inline fun <T> safeExecuteWithResult(
        context: String,
        entity: Entity? = null,
        defaultValue: T,
        action: () -> T
    ): T {
        return try {
            action()
        } catch (e: Exception) {
            val fullMessage = if (entity != null) {
                "$context failed for entity ${entity.uuid}"
            } else {
                "$context failed"
            }
            logSystemError(fullMessage, e)
            defaultValue
        }
    }

    fun handleConditionScriptError(exctx: ActionExecutionContext, actionName: String, exception: Throwable) {
        logSystemError(
            "$actionName: Condition script execution failed",
            exception
        )
        // Stores false under "_condition_result", so a script that fails counts as a false
        // condition for code that reads that key.
        exctx.getGlobalContext().set("_condition_result", false)
    }

    // Centralized logging methods
    fun logDebug(message: String) {
        DbeNpc.LOGGER.debug("StateTree: $message")
    }

    fun logInfo(message: String) {
        DbeNpc.LOGGER.info("StateTree: $message")
    }

    fun logBusinessError(message: String) {
        DbeNpc.LOGGER.warn("StateTree: $message")
    }

    fun logSystemError(message: String, exception: Throwable? = null) {
        if (exception != null) {
            DbeNpc.LOGGER.error("StateTree: $message", exception)
        } else {
            DbeNpc.LOGGER.error("StateTree: $message")
        }
    }

    /**
     * For example, logSuccess("Move", e, "x=1") logs at info level "StateTree: Move for entity
     * <uuid>: x=1 completed successfully"; empty details leave out the ": ..." part.
     */
    fun logSuccess(operation: String, entity: Entity? = null, details: String = "") {
        val message = buildString {
            append(operation)
            if (entity != null) {
                append(" for entity ${entity.uuid}")
            }
            if (details.isNotEmpty()) {
                append(": $details")
            }
        }
        logInfo("$message completed successfully")
    }

    fun logDebugOperation(operation: String, entity: Entity? = null, details: String = "") {
        val message = buildString {
            append(operation)
            if (entity != null) {
                append(" for entity ${entity.uuid}")
            }
            if (details.isNotEmpty()) {
                append(": $details")
            }
        }
        logDebug(message)
    }
}
