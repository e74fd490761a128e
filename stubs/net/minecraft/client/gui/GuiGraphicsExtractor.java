// Stand-in for Minecraft (stubs/): what a screen draws in one frame; keeps the texts with their
// place on the screen, fills are not kept.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class GuiGraphicsExtractor {
    public record Text(String text, int x, int y) {
    }

    /** Translation and scale of what is drawn next. */
    public static class Pose {
        private float x;
        private float y;
        private float scale = 1;
        private final Deque<float[]> stack = new ArrayDeque<>();

        public Pose pushMatrix() {
            stack.push(new float[] {x, y, scale});
            return this;
        }

        public Pose popMatrix() {
            float[] top = stack.pop();
            x = top[0];
            y = top[1];
            scale = top[2];
            return this;
        }

        public Pose translate(float dx, float dy) {
            x += dx * scale;
            y += dy * scale;
            return this;
        }

        public Pose scale(float sx, float sy) {
            scale *= sx;
            return this;
        }
    }

    private final Pose pose = new Pose();
    private final List<Text> texts = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(new Text(text, Math.round(pose.x + x * pose.scale), Math.round(pose.y + y * pose.scale)));
    }

    public Pose pose() {
        return pose;
    }

    public List<Text> texts() {
        return texts;
    }
}
