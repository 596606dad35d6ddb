package cn.velvatec.physics.level

/** Selects the kind of physics space used by a world. */
enum class PhysicsWorldSpaceMode {
    /** Legacy soft-body physics space. */
    LEGACY_SOFT_SPACE,

    /** Multithreaded physics space. */
    MULTITHREADED_PHYSICS_SPACE
}
