/*
 * Pairs a syncer's type with the SyncData value it carries.
 */
package cn.velvatec.sync

interface Syncer {
    val syncerType: SyncerType<*>
    val syncData: SyncData
}
