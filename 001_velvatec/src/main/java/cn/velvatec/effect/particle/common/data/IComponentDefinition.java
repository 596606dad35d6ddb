package cn.velvatec.effect.particle.common.data;

/**
 * Component definition read from particle JSON.
 */
public interface IComponentDefinition {

    /** Sort key for the compiled chain. */
    int order();
}
