/*
 * Reads JVM system properties to decide whether state-tree and animation-bridge tracing are on; a
 * global switch turns both on at once. When state-tree tracing is off, suppressCommonsScxmlLogs
 * quiets Apache Commons SCXML output in two ways. It sets commons-logging SimpleLog system
 * properties to warn, and it sets Log4j logger configs to WARN through reflection. A volatile
 * flag, set before the work starts, stops later calls from repeating it even if the reflective
 * part failed.
 */
package cn.velvatec.npc.diagnostics;

/** Runtime trace switches and log-level tuning. */
public final class DbeRuntimeDiagnostics {
  /**
   * Global switch: when true, every traceEnabled check passes whatever its own property says.
   */
  private static final String TRACE_ALL_PROPERTY = "dbe.runtime_trace";
  private static final String STATE_TREE_TRACE_PROPERTY = "dbe.state_tree_trace";
  private static final String ANIMATION_BRIDGE_TRACE_PROPERTY = "dbe.animation_bridge_trace";
  /**
   * Covers the package root and each specific SCXML logger, so each name gets its own WARN entry.
   */
  private static final String[] COMMONS_SCXML_LOGGERS = {
    "org.apache.commons",
    "org.apache.commons.scxml2",
    "org.apache.commons.scxml2.Context",
    "org.apache.commons.scxml2.SCXMLExecutor",
    "org.apache.commons.scxml2.env",
    "org.apache.commons.scxml2.env.SimpleContext"
  };
  private static volatile boolean commonsScxmlLogsSuppressed;

  private DbeRuntimeDiagnostics() {}

  public static boolean stateTreeTraceEnabled() {
    return traceEnabled(STATE_TREE_TRACE_PROPERTY);
  }

  public static boolean animationBridgeTraceEnabled() {
    return traceEnabled(ANIMATION_BRIDGE_TRACE_PROPERTY);
  }

  /**
   * Routes the Apache Commons SCXML loggers at WARN, once, unless the state-tree trace switch or the global
   * trace switch is enabled.
   */
  public static void suppressCommonsScxmlLogs() {
    if (stateTreeTraceEnabled() || commonsScxmlLogsSuppressed) return;
    // The flag is raised before any work, so a failure below is never retried on a later call.
    commonsScxmlLogsSuppressed = true;
    setCommonsScxmlSystemProperties();
    // Log4j is reached only through reflection, so this class needs no compile-time Log4j
    // dependency; if Log4j is absent, the catch swallows the ClassNotFoundException.
    try {
      Class<?> logManagerClass =
          Class.forName("org.apache.logging.log4j.LogManager");
      // getContext(false) selects the context without the caller-class lookup.
      Object loggerContext = logManagerClass.getMethod("getContext", boolean.class).invoke(null, false);
      Object configuration = loggerContext.getClass().getMethod("getConfiguration").invoke(loggerContext);
      Class<?> levelClass = Class.forName("org.apache.logging.log4j.Level");
      Object warnLevel = levelClass.getField("WARN").get(null);
      Class<?> loggerConfigClass =
          Class.forName("org.apache.logging.log4j.core.config.LoggerConfig");
      for (String loggerName : COMMONS_SCXML_LOGGERS) {
        Object loggerConfig =
            configuration.getClass().getMethod("getLoggerConfig", String.class).invoke(configuration, loggerName);
        Object currentName = loggerConfig.getClass().getMethod("getName").invoke(loggerConfig);
        // getLoggerConfig returns the nearest configured ancestor when no exact entry exists. A
        // name mismatch therefore means a dedicated WARN config with additivity true must be
        // added, instead of changing the ancestor's level.
        if (!loggerName.equals(currentName)) {
          Object specificLoggerConfig =
              loggerConfigClass
                  .getConstructor(String.class, levelClass, boolean.class)
                  .newInstance(loggerName, warnLevel, true);
          configuration
              .getClass()
              .getMethod("addLogger", String.class, loggerConfigClass)
              .invoke(configuration, loggerName, specificLoggerConfig);
        } else {
          loggerConfig.getClass().getMethod("setLevel", levelClass).invoke(loggerConfig, warnLevel);
        }
      }
      // Applies the changed configuration to loggers that already exist.
      loggerContext.getClass().getMethod("updateLoggers").invoke(loggerContext);
    } catch (Throwable ignored) {
      // Best effort only: any failure is ignored.
    }
  }

  private static void setCommonsScxmlSystemProperties() {
    for (String loggerName : COMMONS_SCXML_LOGGERS) {
      System.setProperty("org.apache.commons.logging.simplelog.log." + loggerName, "warn");
    }
    System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "warn");
  }

  /**
   * Boolean.parseBoolean is true only for "true" in any letter case, so unset or any other value
   * leaves tracing off.
   */
  private static boolean traceEnabled(String property) {
    return Boolean.parseBoolean(System.getProperty(TRACE_ALL_PROPERTY, "false"))
        || Boolean.parseBoolean(System.getProperty(property, "false"));
  }
}
