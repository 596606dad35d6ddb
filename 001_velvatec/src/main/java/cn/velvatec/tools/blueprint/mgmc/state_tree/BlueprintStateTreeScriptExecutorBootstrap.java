/*
 * Registers the blueprint state-tree node families and then the blueprint script executor, doing
 * this at most once per class load. The node families are registered before the executor is added
 * to the state-tree registry.
 */
package cn.velvatec.tools.blueprint.mgmc.state_tree;

import cn.velvatec.state_tree.evaluator.adapter.StateTreeScriptExecutorRegistry;
import cn.velvatec.tools.blueprint.mgmc.nodes.animation.BlueprintAnimationGraphNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.notify.BlueprintAnimationNotifyNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.state_tree.BlueprintStateTreeFieldNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.state_tree.BlueprintStateTreeNodes;
import cn.velvatec.tools.blueprint.mgmc.nodes.state_tree.BlueprintStateTreeOperationNodes;
import cn.velvatec.tools.blueprint.mgmc.state_tree.runtime.BlueprintStateTreeScriptExecutor;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BlueprintStateTreeScriptExecutorBootstrap {
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private BlueprintStateTreeScriptExecutorBootstrap() {
    }

    public static void register() {
        // compareAndSet lets only the first caller continue, even when callers run at the same
        // time. Every later call returns right away.
        if (!REGISTERED.compareAndSet(false, true)) return;
        BlueprintStateTreeNodes.register();
        BlueprintStateTreeFieldNodes.register();
        BlueprintStateTreeOperationNodes.register();
        BlueprintAnimationGraphNodes.register();
        BlueprintAnimationNotifyNodes.register();
        StateTreeScriptExecutorRegistry.register(BlueprintStateTreeScriptExecutor.INSTANCE);
    }
}
