// Stand-in for NeoForge's ClientPlayerNetworkEvent: the local client's connection events (LoggingOut when it leaves a server).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
