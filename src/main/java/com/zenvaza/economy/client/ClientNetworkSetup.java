/*
 * Subscribes a client-only static handler to the payload registration event; its body is empty, so
 * it registers no payload handlers.
 */
package com.zenvaza.economy.client;

import com.zenvaza.economy.ZenvazaEconomyMod;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = ZenvazaEconomyMod.MOD_ID, value = Dist.CLIENT)
public class ClientNetworkSetup {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
    }
}
