/*
 * Orders ModelIndex values by their displayName.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.model.ModelIndex

private class ModelIndexDisplayNameComparator : Comparator<ModelIndex> {
  override fun compare(a: ModelIndex, b: ModelIndex): Int {
      // compareValues ranks a null name before any non-null one and otherwise uses natural
      // ordering.
      return compareValues(a.displayName, b.displayName)
  }
}
