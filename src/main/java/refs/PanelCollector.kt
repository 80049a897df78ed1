package refs

/** Collects what a panel guide load saw: whether any programme time carried a zone other than UTC. */
class PanelCollector {
    @JvmField var anyLocalZone = false
}
