// Stand-in for NeoForge (the host, not served here): damage to a living entity, before (Pre) and
// after (Post) it is applied.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unlike NeoForge, where Pre keeps its damage in a DamageContainer and Post reports blocked and
 * shield damage, this stub stores only bare amounts.
 */
public abstract class LivingDamageEvent extends LivingEvent {
    protected final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() { return source; }

    public static class Pre extends LivingDamageEvent {
        private final float originalDamage;
        private float newDamage;

        public Pre(LivingEntity entity, DamageSource source, float damage) {
            super(entity, source);
            this.originalDamage = damage;
            this.newDamage = damage;
        }

        public float getOriginalDamage() { return originalDamage; }
        public float getNewDamage() { return newDamage; }
        public void setNewDamage(float damage) { newDamage = damage; }
    }

    public static class Post extends LivingDamageEvent {
        private final float originalDamage;
        private final float newDamage;

        public Post(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) {
            super(entity, source);
            this.originalDamage = originalDamage;
            this.newDamage = newDamage;
        }

        public float getOriginalDamage() { return originalDamage; }
        public float getNewDamage() { return newDamage; }
    }
}
