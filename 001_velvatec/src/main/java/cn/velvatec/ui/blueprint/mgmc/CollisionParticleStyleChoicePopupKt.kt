/*
 * Builds the fixed list of collision particle style choices, each pairing the stored id with its
 * localized label text.
 */
@file:JvmName("CollisionParticleStyleChoicePopupKt")

package cn.velvatec.ui.blueprint.mgmc

fun collisionParticleStyleChoices() =
    listOf(
        MgmcInputChoicePopup.Choice("parry_spark", mgmcChoiceText("particle.parry_spark")),
        MgmcInputChoicePopup.Choice("blunt_dust", mgmcChoiceText("particle.blunt_dust")),
        MgmcInputChoicePopup.Choice("blade_blood", mgmcChoiceText("particle.blade_blood")),
    )
