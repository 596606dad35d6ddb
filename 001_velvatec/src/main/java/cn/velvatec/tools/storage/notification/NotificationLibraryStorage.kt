package cn.velvatec.tools.storage.notification

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * Top-level so the logger is created once per file, named after NotificationLibraryStorage.
 */
private val NOTIFICATION_LIBRARY_LOGGER: Logger =
    LogManager.getLogger(NotificationLibraryStorage::class.java)
