/*
 * Defines the Rewind networking payloads, each a record with a TYPE id and a StreamCodec whose
 * encoder and decoder handle the same fields in the same order. Action carries one of the action
 * codes declared below, a snapshot name and a text. ListReply carries a world's snapshots as Entry
 * rows plus status flags. RestoreNow names a world and a snapshot. The static list method turns a
 * SnapshotManager's metadata and the current auto-save interval into a ListReply.
 */
package net.beltarel.rewind.network;

import java.util.ArrayList;
import java.util.List;

import net.beltarel.rewind.Rewind;
import net.beltarel.rewind.RewindConfig;
import net.beltarel.rewind.SnapshotManager;
import net.beltarel.rewind.SnapshotStore;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * All Rewind networking payloads.
 *
 * The {@link Action} payload carries one of the action codes below, a snapshot
 * name and a short text.
 */
public final class RewindPayloads {

    /** Runs an action on the selected snapshot. */
    public record Action(int action, String name, String text) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(Rewind.id("action"));
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    // The decoder reads the varint code, then the name capped at 64 characters,
                    // then the text capped at 256; any change to this order or to these limits
                    // must be made on both sides.
                    buf.writeVarInt(p.action);
                    buf.writeUtf(p.name, 64);
                    buf.writeUtf(p.text, 256);
                },
                buf -> new Action(buf.readVarInt(), buf.readUtf(64), buf.readUtf(256)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The snapshot list of a world. */
    public record ListReply(String world, List<Entry> entries, boolean busy, boolean canManage, int autoMinutes)
            implements CustomPacketPayload {
        public static final Type<ListReply> TYPE = new Type<>(Rewind.id("list"));
        public static final StreamCodec<FriendlyByteBuf, ListReply> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeUtf(p.world);
                    // The entry count goes out before the rows so the decoder knows how many to
                    // read; it also uses the count as the list's initial capacity.
                    buf.writeVarInt(p.entries.size());
                    for (Entry e : p.entries) {
                        buf.writeUtf(e.name);
                        buf.writeUtf(e.kind);
                        // Only the description has an explicit cap of 512; the other strings use
                        // the default limit of writeUtf and readUtf.
                        buf.writeUtf(e.description, 512);
                        buf.writeUtf(e.by);
                        buf.writeLong(e.created);
                        buf.writeLong(e.bytes);
                        buf.writeLong(e.newBytes);
                    }
                    buf.writeBoolean(p.busy);
                    buf.writeBoolean(p.canManage);
                    buf.writeVarInt(p.autoMinutes);
                },
                buf -> {
                    String world = buf.readUtf();
                    int n = buf.readVarInt();
                    List<Entry> list = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        // Java evaluates constructor arguments left to right, so the reads consume
                        // name, kind, description, by, created, bytes and newBytes in the order
                        // the encoder wrote them.
                        list.add(new Entry(buf.readUtf(), buf.readUtf(), buf.readUtf(512),
                                buf.readUtf(), buf.readLong(), buf.readLong(), buf.readLong()));
                    }
                    // The trailing reads also rely on left-to-right argument order: busy, then
                    // canManage, then autoMinutes.
                    return new ListReply(world, list, buf.readBoolean(), buf.readBoolean(), buf.readVarInt());
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Names a world and the snapshot to restore. */
    public record RestoreNow(String world, String snapshot) implements CustomPacketPayload {
        public static final Type<RestoreNow> TYPE = new Type<>(Rewind.id("restore_now"));
        public static final StreamCodec<FriendlyByteBuf, RestoreNow> CODEC = CustomPacketPayload.codec(
                (p, buf) -> {
                    buf.writeUtf(p.world);
                    buf.writeUtf(p.snapshot);
                },
                buf -> new RestoreNow(buf.readUtf(), buf.readUtf()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One snapshot of a list reply. */
    public record Entry(String name, String kind, String description, String by,
                        long created, long bytes, long newBytes) {}

    /**
     * Action codes carried by {@link Action}. These values travel as varints, so client and server
     * must use the same numbers. Renumbering them breaks the protocol.
     */
    public static final int OPEN = 0;
    public static final int SAVE = 1;
    public static final int RESTORE = 2;
    public static final int DELETE = 3;
    public static final int CLOSE = 4;

    /** Builds a list reply from a manager. */
    public static ListReply list(SnapshotManager mgr, boolean canManage) {
        List<Entry> entries = new ArrayList<>();
        for (SnapshotStore.Meta m : mgr.list()) {
            entries.add(new Entry(m.name, m.kind, m.description, m.createdBy,
                    m.created, m.bytes, m.newBytes));
        }
        // The busy flag is true while the manager is busy or restoring, so the receiver gets one
        // flag for both states. The auto interval is read from the config each time a reply is
        // built.
        return new ListReply(mgr.worldName(), entries, mgr.busy() || mgr.restoring(), canManage,
                RewindConfig.get().autoIntervalMinutes);
    }

    /**
     * Has no instances; the class only groups the payload types, the action codes and the list
     * builder.
     */
    private RewindPayloads() {}
}
