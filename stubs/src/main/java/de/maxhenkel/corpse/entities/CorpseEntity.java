// Stand-in for the Corpse mod's corpse entity: lies where a player died and holds that death's items.
package de.maxhenkel.corpse.entities;

import de.maxhenkel.corpse.Death;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CorpseEntity extends Entity {
    public static final EntityType<CorpseEntity> TYPE = EntityType.register(ResourceLocation.fromNamespaceAndPath("corpse", "corpse"));
    private final Death death;

    public CorpseEntity(Level level, Death death) {
        super(TYPE, level);
        this.death = death;
    }

    public Death getDeath() { return death; }

    @Override
    public Component getName() { return Component.literal(death.getPlayerName() + "'s corpse"); }
}
