// Stand-in for NeoForge's payload handling context; the mod's handlers read nothing from it.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
