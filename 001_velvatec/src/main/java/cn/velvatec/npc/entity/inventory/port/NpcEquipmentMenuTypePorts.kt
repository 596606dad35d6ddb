package cn.velvatec.npc.entity.inventory.port

object NpcEquipmentMenuTypePorts {
    /**
     * Application startup must assign a real runtime implementation here.
     */
    @Volatile
    var runtime: NpcEquipmentMenuTypePort = NoopNpcEquipmentMenuTypePort
}
