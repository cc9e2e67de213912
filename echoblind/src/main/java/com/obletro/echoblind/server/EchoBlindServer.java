/*
 * Runs only on a dedicated server. It adds the payload registration listener to the mod bus and
 * registers the server config spec under a fixed file name, then logs that it loaded.
 */
package com.obletro.echoblind.server;

import com.obletro.echoblind.EchoBlind;
import com.obletro.echoblind.server.config.EchoBlindServerConfig;
import com.obletro.echoblind.server.network.EchoBlindServerNetwork;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

@Mod(value = EchoBlind.MOD_ID, dist = Dist.DEDICATED_SERVER)
public final class EchoBlindServer
{
    public EchoBlindServer(IEventBus modBus, ModContainer container)
    {
        modBus.addListener(EchoBlindServerNetwork::registerPayloads);
        // A SERVER-type config is loaded per world when a server starts.
        container.registerConfig(ModConfig.Type.SERVER, EchoBlindServerConfig.SPEC, "echoblind-server.toml");
        EchoBlind.LOGGER.info("EchoBlind dedicated-server companion loaded");
    }
}
