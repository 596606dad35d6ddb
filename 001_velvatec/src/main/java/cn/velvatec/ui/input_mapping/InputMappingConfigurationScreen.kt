/*
 * Marker type shared by both input-mapping editor screens.
 */
package cn.velvatec.ui.input_mapping

interface InputMappingConfigurationScreen {
}
