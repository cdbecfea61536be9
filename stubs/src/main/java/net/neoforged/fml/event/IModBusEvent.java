// Stand-in for FML's IModBusEvent: marker of events posted on a mod's own bus (use as the mod bus's BusBuilder markerType).
package net.neoforged.fml.event;

public interface IModBusEvent {}
