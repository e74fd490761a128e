// Stand-in for Minecraft (stubs/): the game's sounds.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    /**
     * Only this sound exists here, unlike Minecraft.
     */
    public static final Holder<SoundEvent> UI_BUTTON_CLICK =
            new Holder<>(new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", "ui.button.click")));

    private SoundEvents() {
    }
}
