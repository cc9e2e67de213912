/*
 * Registers the client-side /echoblind command, whose blackout and microphone branches write
 * directly to client config values. Each bare subcommand toggles the current value, on and off set
 * it explicitly, and microphone status only reports. Every handler sends translatable feedback to
 * the command source and returns 1 as the success count.
 */
package com.obletro.echoblind.client.command;

import com.obletro.echoblind.client.config.EchoBlindConfig;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

public final class EchoBlindCommands {
    @SubscribeEvent
    public void onRegisterClientCommands(final RegisterClientCommandsEvent event) {
        // The bare toggles read the config at execution time, not at registration: with
        // blindnessEnabled true, /echoblind blackout sets it false and a second run sets it true
        // again.
        event.getDispatcher().register(Commands.literal("echoblind")
                .then(Commands.literal("blackout")
                        .executes(context -> setBlackout(context, !EchoBlindConfig.BLINDNESS_ENABLED.getAsBoolean()))
                        .then(Commands.literal("on").executes(context -> setBlackout(context, true)))
                        .then(Commands.literal("off").executes(context -> setBlackout(context, false))))
                .then(Commands.literal("microphone")
                        .executes(context -> setMicrophone(context, !EchoBlindConfig.MICROPHONE_ENABLED.getAsBoolean()))
                        .then(Commands.literal("on").executes(context -> setMicrophone(context, true)))
                        .then(Commands.literal("off").executes(context -> setMicrophone(context, false)))
                        .then(Commands.literal("status").executes(EchoBlindCommands::microphoneStatus))));
    }

    /**
     * Writes through the config handle, so the change takes effect for code reading
     * BLINDNESS_ENABLED; the feedback key follows the new value, and the false argument keeps the
     * message from being broadcast to operators.
     */
    private static int setBlackout(final CommandContext<CommandSourceStack> context, final boolean enabled) {
        EchoBlindConfig.BLINDNESS_ENABLED.set(enabled);
        context.getSource().sendSuccess(() -> Component.translatable(enabled
                ? "commands.echoblind.blackout.enabled"
                : "commands.echoblind.blackout.disabled"), false);
        return 1;
    }

    /**
     * Same pattern as setBlackout, applied to the microphone switch.
     */
    private static int setMicrophone(final CommandContext<CommandSourceStack> context, final boolean enabled) {
        EchoBlindConfig.MICROPHONE_ENABLED.set(enabled);
        context.getSource().sendSuccess(() -> Component.translatable(enabled
                ? "commands.echoblind.microphone.enabled"
                : "commands.echoblind.microphone.disabled"), false);
        return 1;
    }

    /**
     * Reads only; the value is captured before the feedback lambda, so the message reflects the
     * setting at execution time.
     */
    private static int microphoneStatus(final CommandContext<CommandSourceStack> context) {
        final boolean enabled = EchoBlindConfig.MICROPHONE_ENABLED.getAsBoolean();
        context.getSource().sendSuccess(() -> Component.translatable(enabled
                ? "commands.echoblind.microphone.status_enabled"
                : "commands.echoblind.microphone.status_disabled"), false);
        return 1;
    }
}
