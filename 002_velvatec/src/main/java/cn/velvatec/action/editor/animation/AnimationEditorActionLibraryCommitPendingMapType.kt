/*
 * A Gson type token that captures Map<String, Any>, so the generic type is still available at
 * runtime.
 */
package cn.velvatec.action.editor.animation

import com.google.gson.reflect.TypeToken

class AnimationEditorActionLibraryCommitPendingMapType : TypeToken<Map<String, Any>>()
