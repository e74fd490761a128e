/*
 * Encodes each payload into a fresh buffer and decodes it from the same buffer, expecting an equal
 * record back. It also checks both sides of the length limits: a name over 64 characters is
 * refused while encoding, and a text over 256 characters is refused while decoding.
 */
package net.beltarel.rewind.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class RewindPayloadsTest {
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, payload);
        return codec.decode(buf);
    }

    @Test
    void payloadsCrossTheirCodecsUnchanged() {
        var action = new RewindPayloads.Action(RewindPayloads.SAVE, "base", "before the raid");
        assertEquals(action, roundTrip(RewindPayloads.Action.CODEC, action));
        var list = new RewindPayloads.ListReply("world", List.of(
                new RewindPayloads.Entry("b", "auto", "Automatic snapshot", "server", 2L, 300L, 20L),
                new RewindPayloads.Entry("a", "manual", "", "Alex", 1L, 100L, 100L)), true, false, 15);
        assertEquals(list, roundTrip(RewindPayloads.ListReply.CODEC, list));
        var restore = new RewindPayloads.RestoreNow("world", "b");
        assertEquals(restore, roundTrip(RewindPayloads.RestoreNow.CODEC, restore));
    }

    @Test
    void actionTextsPastTheirLimitsAreRefused() {
        // 65 characters is one past the name limit, so encode throws before writing.
        assertThrows(IllegalArgumentException.class, () -> RewindPayloads.Action.CODEC.encode(new FriendlyByteBuf(),
                new RewindPayloads.Action(RewindPayloads.SAVE, "x".repeat(65), "")));
        FriendlyByteBuf buf = new FriendlyByteBuf();
        // Writes the fields by hand, getting past the encode check, so that decode's own limit on
        // the 257-character text is what throws.
        buf.writeVarInt(RewindPayloads.SAVE).writeUtf("n").writeUtf("t".repeat(257));
        assertThrows(IllegalArgumentException.class, () -> RewindPayloads.Action.CODEC.decode(buf));
    }
}
