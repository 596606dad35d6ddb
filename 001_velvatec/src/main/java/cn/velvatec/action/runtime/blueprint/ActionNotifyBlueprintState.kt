/*
 * Opaque result of one run, handed back as previousState on the next run.
 */
package cn.velvatec.action.runtime.blueprint

interface ActionNotifyBlueprintState
