/*
 * Shows the server's snapshot list for the current world and sends the player's save, restore and
 * delete choices back as actions. Opening the screen clears the shared static list and sends OPEN,
 * and the reply later lands in that field through `receive`, so every frame draws whatever reply
 * is current. Drawing and click handling repeat the same geometry from `left`, `top`, `ROW` and
 * fixed offsets, so a change to one must be mirrored in the other. Restore and Delete need two
 * clicks on the same row within 4000 ms, tracked by an armed key and its timestamp.
 */
package net.beltarel.rewind.client;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.beltarel.rewind.SnapshotStore;
import net.beltarel.rewind.network.RewindPayloads;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
	The list of snapshots: save now, restore one, delete one - from the pause menu.

	Two clicks settle it: the first on Restore or Delete arms the button, the second one within
	four seconds executes.
*/
public class SnapshotScreen extends Screen
{
	/**
	 * Dialog width in pixels; `left` centres it horizontally, and the row buttons are placed by
	 * offsets from its right edge.
	 */
	private static final int W = 380;
	/**
	 * Height of one list row; the list height, the row positions and the scroll range all come
	 * from it.
	 */
	private static final int ROW = 22;

	/**
	 * Static, so a reply can be stored even when no screen instance is at hand; null means no
	 * reply has arrived yet, and the screen then shows only the waiting text.
	 */
	private static RewindPayloads.@Nullable ListReply latest;

	private final Screen parent;
	private EditBox name;
	private EditBox description;
	private int scroll;

	/**
	 * Holds "r:" or "d:" plus a snapshot name; the empty string means nothing is armed.
	 */
	private String armed = "";
	private long armedAt;

	public SnapshotScreen(Screen parent)
	{
		super(Component.translatable("rewind.screen.title"));
		this.parent = parent;
		latest = null; // Do not show the leftovers of the last visit
	}

	public static void receive(RewindPayloads.ListReply reply)
	{
		latest = reply;
	}

	// Adapted to the screen, so the dialog stays smaller than the world around it
	private int h()
	{
		// Caps the dialog at 250 and keeps a 4-pixel margin on small screens: a 400-high window
		// gives 250, a 200-high one gives 192.
		return Math.min(250, this.height - 8);
	}

	private int rows()
	{
		// The 100 pixels cover the header, the input fields and the footer: a height of 250 gives
		// 150 / 22 = 6 rows, 192 gives 4, and at least 2 rows are always shown.
		return Math.max(2, (h() - 100) / ROW);
	}

	private int left()
	{
		return (this.width - W) / 2;
	}

	private int top()
	{
		return (this.height - h()) / 2;
	}

	@Override
	protected void init()
	{
		int x = left();
		int y = top();

		name = new EditBox(this.font, x + 10, y + 24, 110, 18, Component.translatable("rewind.screen.name"));
		name.setMaxLength(48);
		name.setHint(Component.translatable("rewind.screen.name_hint"));
		description = new EditBox(this.font, x + 126, y + 24, 160, 18, Component.translatable("rewind.screen.description"));
		description.setMaxLength(200);
		description.setHint(Component.translatable("rewind.screen.description_hint"));
		addRenderableWidget(name);
		addRenderableWidget(description);

		addRenderableWidget(Button.builder(Component.translatable("rewind.screen.save"),
			b ->
			{
				// SAVE carries the trimmed name and description; the fields are cleared right
				// after sending, without waiting for an answer.
				ClientPlayNetworking.send(new RewindPayloads.Action(RewindPayloads.SAVE,
					name.getValue().trim(), description.getValue().trim()));
				name.setValue("");
				description.setValue("");
			}).bounds(x + 292, y + 23, 78, 20).build());

		addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
			.bounds(x + W / 2 - 50, y + h() - 26, 100, 20).build());

		// Asks the server for the list; until the reply arrives, `latest` stays null from the
		// constructor and the waiting text is shown.
		ClientPlayNetworking.send(new RewindPayloads.Action(RewindPayloads.OPEN, "", ""));
	}

	@Override
	public void onClose()
	{
		// CLOSE goes out before returning to the parent screen.
		ClientPlayNetworking.send(new RewindPayloads.Action(RewindPayloads.CLOSE, "", ""));
		Minecraft.getInstance().gui.setScreen(this.parent);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick)
	{
		// Darkened world instead of the usual background
		g.fill(0, 0, this.width, this.height, 0xB0000000);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick)
	{
		int x = left();
		int y = top();
		// Draws a one-pixel border, then the dialog body, then a 2-pixel accent stripe along the
		// top edge.
		g.fill(x - 1, y - 1, x + W + 1, y + h() + 1, 0xFF505A66);
		g.fill(x, y, x + W, y + h(), 0xFF22262C);
		g.fill(x, y, x + W, y + 2, 0xFF7FD0A0);
		super.extractRenderState(g, mouseX, mouseY, partialTick);

		RewindPayloads.ListReply l = latest;
		String head = this.title.getString() + (l == null ? "" : "  -  " + l.world());
		g.text(this.font, head, x + 10, y + 8, 0xFFE8ECF0, false);

		if (l == null)
		{
			g.text(this.font, Component.translatable("rewind.screen.waiting").getString(), x + 10, y + 56, 0xFFA0A8B0, false);
			return;
		}
		if (l.busy())
		{
			String b = Component.translatable("rewind.screen.busy").getString();
			g.text(this.font, b, x + W - 10 - this.font.width(b), y + 8, 0xFFFFC040, false);
		}

		// The list - one stripe below the input fields
		int ly = y + 50;
		g.fill(x + 8, ly - 2, x + W - 8, ly + rows() * ROW + 2, 0xFF181B20);
		if (l.entries().isEmpty())
			g.text(this.font, Component.translatable("rewind.screen.empty").getString(), x + 14, ly + 6, 0xFFA0A8B0, false);

		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		long now = System.currentTimeMillis();
		// Checked once per frame, so after 4 seconds an armed button goes back to its normal label
		// even though `armed` itself is not cleared.
		boolean armedValid = now - this.armedAt < 4000;
		// Draws at most `rows()` entries starting at `scroll`: with 10 entries, 6 rows and a
		// scroll of 6, only entries 6 to 9 are drawn.
		for (int i = 0; i < rows() && i + this.scroll < l.entries().size(); i++)
		{
			RewindPayloads.Entry e = l.entries().get(i + this.scroll);
			int ry = ly + i * ROW;
			boolean hover = mouseX >= x + 8 && mouseX < x + W - 8 && mouseY >= ry && mouseY < ry + ROW;
			if (hover)
				g.fill(x + 8, ry, x + W - 8, ry + ROW, 0xFF2A3038);

			int color = switch (e.kind())
			{
				case "auto" -> 0xFF80E0A0;
				case "before-restore" -> 0xFFF0D060;
				default -> 0xFFE8ECF0;
			};
			g.text(this.font, e.name(), x + 14, ry + 3, color, false);
			// The second line shows the creation time, the size and, when there is one, the
			// description, drawn at 75% scale.
			String sub = f.format(new Date(e.created())) + "  " + SnapshotStore.size(e.bytes())
				+ (e.description().isEmpty() ? "" : "  " + SnapshotStore.describe(e.kind(), e.description()).getString());
			g.pose().pushMatrix();
			g.pose().translate(x + 14, ry + 13);
			g.pose().scale(0.75F, 0.75F);
			// Cut to 330 units before scaling, which comes to about 247 screen pixels.
			g.text(this.font, this.font.plainSubstrByWidth(sub, 330), 0, 0, 0xFF8890A0, false);
			g.pose().popMatrix();

			if (l.canManage())
			{
				boolean armR = armedValid && armed.equals("r:" + e.name());
				boolean armD = armedValid && armed.equals("d:" + e.name());
				// These positions and widths must match the hit ranges in `mouseClicked`: Restore
				// spans W-132 to W-70 and Delete spans W-66 to W-12.
				button(g, x + W - 132, ry + 3, 62, armR ? "\u00a7c" + Component.translatable("rewind.screen.sure").getString() : Component.translatable("rewind.screen.restore").getString(), mouseX, mouseY, !l.busy());
				button(g, x + W - 66, ry + 3, 54, armD ? "\u00a7c" + Component.translatable("rewind.screen.sure").getString() : Component.translatable("rewind.screen.delete").getString(), mouseX, mouseY, !l.busy());
			}
		}
		if (l.entries().size() > rows())
		{
			// With 10 entries, 6 rows and a scroll of 0, this reads "1-6 / 10".
			String s = (this.scroll + 1) + "-" + Math.min(l.entries().size(), this.scroll + rows()) + " / " + l.entries().size();
			g.text(this.font, s, x + W - 10 - this.font.width(s), y + h() - 40, 0xFF8890A0, false);
		}

		String auto = l.autoMinutes() > 0
			? Component.translatable("rewind.screen.auto_on", l.autoMinutes()).getString()
			: Component.translatable("rewind.screen.auto_off").getString();
		g.text(this.font, auto, x + 10, y + h() - 40, 0xFF8890A0, false);
		if (!l.canManage())
			g.text(this.font, Component.translatable("rewind.not_allowed").getString(), x + 10, y + 30, 0xFFE06060, false);
	}

	private void button(GuiGraphicsExtractor g, int x, int y, int w, String label, int mx, int my, boolean enabled)
	{
		boolean hover = mx >= x && mx < x + w && my >= y && my < y + 16;
		g.fill(x, y, x + w, y + 16, enabled ? (hover ? 0xFF5A646E : 0xFF404850) : 0xFF30343A);
		// The label is centred on its width measured without the red colour prefix that armed
		// buttons carry.
		g.text(this.font, label, x + w / 2 - this.font.width(label.replace("\u00a7c", "")) / 2, y + 4, enabled ? 0xFFE8ECF0 : 0xFF707880, false);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
	{
		RewindPayloads.ListReply l = latest;
		// Row clicks count only when the player may manage snapshots and the server is not busy;
		// every other click goes to `super`, so the text fields and the Save and Done buttons
		// still work.
		if (l != null && l.canManage() && !l.busy())
		{
			int x = left();
			int ly = top() + 50;
			double mx = event.x();
			double my = event.y();
			for (int i = 0; i < rows() && i + this.scroll < l.entries().size(); i++)
			{
				RewindPayloads.Entry e = l.entries().get(i + this.scroll);
				// The +3 and the 16-pixel height match where the row buttons are drawn.
				int ry = ly + i * ROW + 3;
				if (my < ry || my >= ry + 16)
					continue;
				if (mx >= x + W - 132 && mx < x + W - 70)
				{
					click("r:" + e.name(), RewindPayloads.RESTORE, e.name());
					return true;
				}
				if (mx >= x + W - 66 && mx < x + W - 12)
				{
					click("d:" + e.name(), RewindPayloads.DELETE, e.name());
					return true;
				}
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	private void click(String key, int action, String snapshot)
	{
		Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance
			.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F));
		// The first click arms; a second on the same key within 4000 ms sends RESTORE or DELETE with
		// the snapshot name and disarms.
		if (this.armed.equals(key) && System.currentTimeMillis() - this.armedAt < 4000)
		{
			this.armed = "";
			ClientPlayNetworking.send(new RewindPayloads.Action(action, snapshot, ""));
		}
		else
		{
			// A click on another row or button, or one after the four seconds have run out, arms
			// the new key and restarts the timer.
			this.armed = key;
			this.armedAt = System.currentTimeMillis();
		}
	}

	@Override
	public boolean mouseScrolled(double x, double y, double scrollX, double scrollY)
	{
		RewindPayloads.ListReply l = latest;
		if (l != null)
			this.scroll = Math.clamp(this.scroll + (scrollY < 0 ? 1 : -1), 0, Math.max(0, l.entries().size() - rows()));
		// The event counts as handled even while no list has arrived.
		return true;
	}

	@Override
	public boolean isPauseScreen()
	{
		return false; // The world keeps running behind the menu
	}
}
