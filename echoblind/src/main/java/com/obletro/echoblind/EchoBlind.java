/*
 * Declares the mod ID and shared logger, and logs one line when the loader builds this class; the
 * constructor does not use the event bus or container.
 */
package com.obletro.echoblind;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Common entry point shared by client and server loading paths.
 */
@Mod(EchoBlind.MOD_ID)
public final class EchoBlind
{
    /**
     * Also used as the payload namespace and as the voice-chat plugin ID.
     */
    public static final String MOD_ID = "echoblind";
    public static final Logger LOGGER = LogUtils.getLogger();

    public EchoBlind(IEventBus modBus, ModContainer container)
    {
        LOGGER.info("EchoBlind common entry point loaded");
    }
}
