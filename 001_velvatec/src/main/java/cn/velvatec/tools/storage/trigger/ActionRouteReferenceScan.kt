/*
 * safe is true only when the scan found no usages and no errors.
 */
package cn.velvatec.tools.storage.trigger

data class ActionRouteReferenceScan(
    val usages: List<String> = emptyList(),
    val errors: List<String> = emptyList(),
) {
    val safe: Boolean get() = usages.isEmpty() && errors.isEmpty()
}
