/*
 * Declares two hooks that hand extra string-keyed text maps and chat-component maps to an
 * implementing object.
 */
package cn.velvatec.pack;

import java.util.Map;

import net.minecraft.network.chat.Component;

public interface PackClientLanguageAccess {

	void dbe$addExtraStorage(Map<String, String> stringMap);

	void dbe$addExtraComponentStorage(Map<String, Component> componentMap);

}
