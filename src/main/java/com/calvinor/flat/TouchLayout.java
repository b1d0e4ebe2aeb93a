/*
 * Loads a touch-control config from text and keeps each source line together with the button it
 * defines. It lets an editor move, resize and regroup the buttons, then writes the config back
 * out. parse reads the grid settings in a first pass, so rect fits every button with the final
 * grid, then builds buttons and lines and runs a one-time migration into the overflow menu.
 * Buttons flagged MORE are laid out as a grid beside the visible MORE_COMMAND button, and
 * arrangeMore, setInMore and dropMore rewrite their rectangles in place. The buttons and lines
 * lists share the same Button objects, and cfg regenerates button lines from them while copying
 * other lines verbatim.
 */
package com.calvinor.flat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class TouchLayout {
    /**
     * Flag bits kept in Button.flags. HIDE, NOEDIT and MORE are tested by the menu logic below,
     * and COLORIZE is set whenever a colour is assigned through Button.color(int).
     */
    static final int HIDE = 1;
    private static final int NOEDIT = 2;
    static final int COLORIZE = 0x1000;
    static final int MORE = 0x2000;
    /**
     * Bits in this mask are cleared from flags both when a button is parsed and when Button.cfg
     * writes it, so they never reach the saved file. MORE and COLORIZE lie outside the mask and
     * persist.
     */
    private static final int RUNTIME_FLAGS = 0x4c04;
    static final String MORE_COMMAND = "gmod_touch_more";
    /**
     * cfg writes this as the first line and skips it when it appears again among the stored lines,
     * so repeated saves keep a single header.
     */
    private static final String HEADER = "// 由启动器控制布局编辑器保存。";

    /**
     * One touch control from a touch_addbutton line. Only name is fixed; texture, command,
     * rectangle, colour and flags are edited in place by TouchLayout.
     */
    public static final class Button {
        final String name;
        String texture, command;
        /**
         * Coordinates are screen fractions that rect keeps inside 0..1, and rect sets aspect to
         * height / (width * screenAspect).
         */
        float x1, y1, x2, y2, aspect;
        int r = 255, g = 255, b = 255, a = 255, flags;

        public Button(String name, String texture, String command) {
            this.name = name; this.texture = texture; this.command = command;
        }

        /**
         * An empty texture marks a zone. parse keeps a zone's stored height, and zones are skipped
         * by the overlap checks and by menu membership.
         */
        public boolean zone() { return texture.isEmpty(); }
        public boolean hidden() { return (flags & HIDE) != 0; }
        public boolean moreButton() { return command.equalsIgnoreCase(MORE_COMMAND); }
        /**
         * Move and look zones, NOEDIT buttons and the menu button itself are kept out of the menu.
         * So the anchor never reports inMore, even though migrateMore sets its MORE bit.
         */
        public boolean canBeInMore() {
            return !zone() && !moreButton() && !command.equals("_move") && !command.equals("_look") && (flags & NOEDIT) == 0;
        }
        /**
         * A stored MORE bit on an ineligible button is ignored here.
         */
        public boolean inMore() { return (flags & MORE) != 0 && canBeInMore(); }
        public float width() { return x2 - x1; }
        public float height() { return y2 - y1; }
        /**
         * Alpha is forced opaque; the separate a field is not part of the packed value.
         */
        public int color() { return 0xff000000 | r << 16 | g << 8 | b; }
        /**
         * The argument's alpha is dropped and a keeps its value; for example 0x80336699 sets
         * r=0x33, g=0x66, b=0x99.
         */
        public void color(int argb) { r = argb >>> 16 & 255; g = argb >>> 8 & 255; b = argb & 255; flags |= COLORIZE; }

        /**
         * Display text for the editor. The default branch calls charAt(0), so it needs a non-empty
         * name; parse rejects empty names.
         */
        public String label() {
            return switch (name) {
                case "move" -> "移动区域"; case "look" -> "视角区域";
                case "edit" -> "布局编辑器"; case "spawnmenu" -> "生成菜单";
                case "contextmenu" -> "上下文菜单"; case "speed" -> "Sprint";
                case "voice" -> "语音聊天"; case "duck" -> "Crouch"; case "attack" -> "Fire";
                case "attack2" -> "副武器开火"; case "invprev" -> "上一把武器";
                case "invnext" -> "下一把武器"; case "lastinv" -> "上一把武器";
                case "score" -> "Scoreboard"; case "thirdperson" -> "第三人称";
                case "more" -> "⋯ 菜单";
                // For example custom_3 shows as the custom-button prefix followed by 3.
                default -> name.startsWith("custom_") ? "自定义按钮 " + name.substring(7) :
                    Character.toUpperCase(name.charAt(0)) + name.substring(1);
            };
        }

        /**
         * Serialises the button into the form parse reads. Locale.ROOT keeps a dot as the decimal
         * separator, and quote lets tokens() recover values containing spaces or quotes. Colour,
         * flags and aspect are always written, so every saved line has all 14 tokens.
         */
        public String cfg() {
            return String.format(Locale.ROOT, "touch_addbutton %s %s %s %.6f %.6f %.6f %.6f "
                + "%d %d %d %d %d %.6f", TouchLayout.quote(name), TouchLayout.quote(texture),
                TouchLayout.quote(command), x1, y1, x2, y2, r, g, b, a,
                flags & ~RUNTIME_FLAGS, aspect);
        }
    }

    /**
     * A source line of the config. button is null for comments and other commands, whose text cfg
     * copies verbatim; for touch_addbutton lines cfg regenerates the text from the button.
     */
    public static final class Line {
        final String text; final Button button;
        public Line(String text, Button button) { this.text = text; this.button = button; }
    }

    final List<Button> buttons = new ArrayList<>();
    /**
     * Holds the original line order for saving; buttons that did not come from the file get a Line
     * with empty text.
     */
    private final List<Line> lines = new ArrayList<>();
    final float screenAspect;
    int gridCount = 50;
    boolean snap;

    private TouchLayout(float previewAspect) { screenAspect = previewAspect; }

    /**
     * A non-positive or non-finite preview aspect is rejected first because rect divides by it and
     * parse scales heights by it. A bad number, a short touch_addbutton line, inverted bounds, a
     * duplicate name or an empty layout raises IOException instead of returning a partial layout.
     */
    public static TouchLayout parse(String content, float previewAspect) throws IOException {
        if (!Float.isFinite(previewAspect) || previewAspect <= 0f)
            throw new IOException("预览尺寸无效。");
        TouchLayout layout = new TouchLayout(previewAspect);
        // This first pass reads only the grid settings, so snapping in rect uses the final values
        // even when they appear after the buttons; a later occurrence overwrites an earlier one.
        for (String raw : content.split("\\R")) {
            List<String> command = tokens(raw);
            if (command.size() < 2) continue;
            if (command.get(0).equals("touch_grid_count"))
                layout.gridCount = Math.max(2, integer(command.get(1)));
            if (command.get(0).equals("touch_grid_enable"))
                layout.snap = integer(command.get(1)) != 0;
        }
        // The second pass keeps every line, blank ones included, so cfg can reproduce the file
        // around the buttons.
        for (String raw : content.split("\\R")) {
            List<String> command = tokens(raw);
            Button button = null;
            if (!command.isEmpty() && command.get(0).equals("touch_addbutton")) {
                if (command.size() < 8 || command.get(1).isEmpty())
                    throw new IOException("已保存布局中存在无效的触控按钮。");
                button = new Button(command.get(1), command.get(2), command.get(3));
                float x1 = number(command.get(4)), y1 = number(command.get(5));
                float x2 = number(command.get(6)), y2 = number(command.get(7));
                if (x2 <= x1 || y2 <= y1) throw new IOException("无效边界：" + button.name + ".");
                // Colour is read only when all four channels are present (12 tokens). Flags and
                // aspect follow as tokens 13 and 14, and aspect defaults to 1.
                if (command.size() >= 12) {
                    button.r = channel(command.get(8)); button.g = channel(command.get(9));
                    button.b = channel(command.get(10)); button.a = channel(command.get(11));
                }
                if (command.size() >= 13) button.flags = integer(command.get(12)) & ~RUNTIME_FLAGS;
                float aspect = command.size() >= 14 ? number(command.get(13)) : 1f;
                if (aspect <= 0f) throw new IOException("无效宽高比：" + button.name + ".");
                // A non-zone button's height comes from its width rather than the file. With
                // x1=.10, x2=.18, previewAspect 1.75 and aspect 1, y2 becomes y1 + .08 * 1.75 = y1
                // + .14.
                if (!button.zone()) y2 = y1 + (x2 - x1) * previewAspect * aspect;
                layout.rect(button, x1, y1, x2 - x1, y2 - y1);
                // Checked after rect. rect only changes this new button, which is not yet in
                // buttons, so find cannot return it.
                if (layout.find(button.name) != null)
                    throw new IOException("重复的触控按钮 " + button.name + ".");
                layout.buttons.add(button);
            }
            layout.lines.add(new Line(raw, button));
        }
        if (layout.buttons.isEmpty()) throw new IOException("已保存的布局没有触控控件。");
        layout.migrateMore();
        return layout;
    }

    /**
     * Runs only when a button named more carries MORE_COMMAND. The texture swap happens on every
     * parse. Setting MORE on the anchor marks the rest as done, and because MORE survives saving,
     * the rest runs once per file.
     */
    private void migrateMore() {
        Button more = find("more");
        if (more == null || !more.moreButton()) return;
        if (more.texture.equals("vgui/touch/sb_xg"))
            more.texture = "vgui/touch/sb_menuplus";
        if ((more.flags & MORE) != 0) return;
        more.flags |= MORE;
        String[] names = { "console", "kill", "cleanup", "thirdperson" };
        String[] commands = { "toggleconsole", "kill", "gmod_cleanup", "gmod_touch_thirdperson" };
        float[] positions = { .70f, .76f, .82f, .88f };
        for (int i = 0; i < names.length; i++) {
            Button old = find(names[i]);
            // Each listed button joins the menu, unhidden, only if its command still matches and
            // it is either hidden or still at its listed x1 with y1 near 0. Buttons placed
            // elsewhere stay where they are.
            if (old != null && old.command.equalsIgnoreCase(commands[i]) &&
                    (old.hidden() || Math.abs(old.x1 - positions[i]) < .002f && old.y1 < .002f))
                old.flags = (old.flags | MORE) & ~HIDE;
        }
    }

    /**
     * Moves the visible, non-menu sprint button between a desktop spot and a joystick spot,
     * returning true only when it moved. With the joystick off, it must sit at the joystick spot
     * and goes to the first desktop spot; with the joystick on, it must sit at either desktop
     * spot.
     */
    public boolean placeSprintForJoystick(boolean joystickActive) {
        float[][] desktop = { { .10f, .755556f, .18f }, { .12f, .75f, .20f } };
        float[] joystick = { .72f, .589f, .80f };
        Button speed = find("speed");
        if (speed == null || !speed.command.equalsIgnoreCase("+speed") || speed.hidden() || speed.inMore()) return false;

        float[] target = null;
        if (!joystickActive && at(speed, joystick)) target = desktop[0];
        else for (float[] candidate : desktop)
            if (joystickActive && at(speed, candidate)) target = joystick;
        if (target == null) return false;

        float x1 = target[0], y1 = target[1], x2 = target[2];
        // Height scales with the new width to keep the proportions; for example, a .10 wide, .16
        // tall button placed .08 wide becomes .128 tall.
        float y2 = y1 + speed.height() * (x2 - x1) / speed.width();
        for (Button other : buttons) {
            if (other == speed || other.zone() || other.hidden() || other.inMore()) continue;
            // Any overlap deeper than .001 with a visible, non-zone, non-menu button cancels the
            // move and leaves the button unchanged.
            if (other.x1 < x2 - .001f && other.x2 > x1 + .001f
                    && other.y1 < y2 - .001f && other.y2 > y1 + .001f) return false;
        }
        speed.x1 = x1; speed.y1 = y1; speed.x2 = x2; speed.y2 = y2;
        return true;
    }

    /**
     * Positions match within .002 on x1, y1 and x2. y2 is not compared because it depends on the
     * button's aspect.
     */
    private static boolean at(Button button, float[] position) {
        return Math.abs(button.x1 - position[0]) < .002f
            && Math.abs(button.y1 - position[1]) < .002f
            && Math.abs(button.x2 - position[2]) < .002f;
    }

    /**
     * Returns {x, y, radius}, in the units of the arguments, for a stick resting in x1..x2, y1..y2
     * of a width by height area. With width 2000, height 1000 and rectangle 0,0..1000,1000, radius
     * = min(150, 480) = 150. The centre is in the left half, so x = min(360, 500) = 360, and y =
     * max(1000 - 380, 500) = 620.
     */
    public static float[] stickRest(float x1, float y1, float x2, float y2, float width, float height) {
        float shortSide = Math.min(width, height);
        float radius = Math.min(shortSide * .15f, Math.min(x2 - x1, y2 - y1) * .48f);
        float cx = (x1 + x2) * .5f;
        float sideInset = shortSide * .36f;
        return new float[] {
            cx < width * .5f ? Math.min(x1 + sideInset, cx) : Math.max(x2 - sideInset, cx),
            Math.max(y2 - shortSide * .38f, (y1 + y2) * .5f), radius
        };
    }

    /**
     * With no visible MORE_COMMAND button, arrangeMore places nothing, moreArea returns null and
     * overMore is false.
     */
    public Button moreAnchor() {
        for (Button button : buttons) if (button.moreButton() && !button.hidden()) return button;
        return null;
    }

    /** Returns the live rectangles, arranged from the menu button's live position. */
    public List<Button> arrangeMore(Button excluded) {
        // Children are the visible menu members in buttons order, minus excluded, so a dragged
        // child can be left out while the rest close ranks. Each placed child takes the anchor's
        // size and aspect.
        List<Button> placed = new ArrayList<>(), children = new ArrayList<>();
        Button anchor = moreAnchor();
        if (anchor == null) return placed;
        for (Button button : buttons) if (button.inMore() && !button.hidden() && button != excluded) children.add(button);

        float size = anchor.width(), height = anchor.height();
        // The grid grows away from the screen centre: leftward when the anchor's centre is right
        // of .5, toward larger y when its centre has y below .5, otherwise toward smaller y.
        boolean left = anchor.x1 + anchor.x2 > 1f, up = anchor.y1 + anchor.y2 < 1f;
        // columns counts the anchor-wide cells between the anchor and the screen edge on the
        // growth side. rows counts the cells that fit vertically plus the anchor's own row.
        // maxColumns caps a row at half the screen width. The .001 stops results like 17.9999 from
        // truncating one short.
        int columns = (int) (((left ? anchor.x1 : 1f - anchor.x2) / size) + .001f);
        int rows = (int) (((up ? 1f - anchor.y2 : anchor.y1) / height) + .001f) + 1;
        int maxColumns = Math.max(1, (int) (.5f / size + .001f));
        int used = Math.max(1, Math.min(columns, maxColumns));
        // Rows are widened past maxColumns only when the children would not fit the available
        // rows. Example: anchor x1=.90, x2=.95, y1=.05, y2=.13 with five children gives columns
        // 18, rows 11, maxColumns 10 and used 10, so all five share row 0.
        if (columns > 0 && (children.size() + used - 1) / used > rows)
            used = Math.min(columns, (children.size() + rows - 1) / rows);

        // With columns 0 the anchor touches the edge and no child is placed.
        for (int index = 0; index < children.size() && columns > 0; index++) {
            int row = index / used, column = index % used;
            int width = Math.min(used, children.size() - row * used);
            if (row >= rows) break;
            // A leftward row is packed against the anchor, with the last child adjacent to it. In
            // the example, index 0 gets step 5 and x1 = .90 - .25 = .65, and index 4 gets step 1
            // and x1 = .85. Row 0 shares the anchor's y, and children beyond rows keep their old
            // rectangles.
            int step = left ? width - column : column + 1;
            Button button = children.get(index);
            button.x1 = left ? anchor.x1 - step * size : anchor.x2 + (step - 1) * size;
            button.y1 = up ? anchor.y1 + row * height : anchor.y1 - row * height;
            button.x2 = button.x1 + size;
            button.y2 = button.y1 + height;
            button.aspect = anchor.aspect;
            placed.add(button);
        }
        return placed;
    }

    /**
     * True when an ordinary button overlaps any given child by more than .001. The anchor, menu
     * members, move and look zones and NOEDIT buttons never count as covered.
     */
    public boolean coveredByMore(Button button, List<Button> children) {
        if (button == moreAnchor() || button.inMore() || button.command.equals("_move")
                || button.command.equals("_look") || (button.flags & NOEDIT) != 0) return false;
        for (Button child : children)
            if (button.x1 < child.x2 - .001f && button.x2 > child.x1 + .001f
                    && button.y1 < child.y2 - .001f && button.y2 > child.y1 + .001f) return true;
        return false;
    }

    /**
     * Returns the bounding box {x1, y1, x2, y2} of the anchor and the given children.
     */
    public float[] moreArea(List<Button> children) {
        Button anchor = moreAnchor();
        if (anchor == null) return null;
        float[] area = { anchor.x1, anchor.y1, anchor.x2, anchor.y2 };
        for (Button child : children) {
            area[0] = Math.min(area[0], child.x1); area[1] = Math.min(area[1], child.y1);
            area[2] = Math.max(area[2], child.x2); area[3] = Math.max(area[3], child.y2);
        }
        return area;
    }

    /** Only the menu button's own rectangle accepts a drop. */
    public boolean overMore(Button button, float x, float y) {
        // The bounds are strict, so a point on the anchor's edge does not count.
        Button anchor = moreAnchor();
        return anchor != null && !button.inMore() && button.canBeInMore()
            && x > anchor.x1 && x < anchor.x2 && y > anchor.y1 && y < anchor.y2;
    }

    /**
     * Returns true only when menu membership changed. A button dropped on the anchor joins the
     * menu. A member dropped back inside the menu area is rearranged and stays. Any other member
     * leaves and keeps its last arranged rectangle.
     */
    public boolean dropMore(Button button, float x, float y, boolean alreadyArranged) {
        if (overMore(button, x, y)) return setInMore(button, true);
        if (!button.inMore()) return false;
        // The area is measured with the dragged button excluded, which also repositions the other
        // children. When alreadyArranged is false, a member dropped off the anchor always leaves.
        float[] area = alreadyArranged ? moreArea(arrangeMore(button)) : null;
        if (area != null && x > area[0] && x < area[2] && y > area[1] && y < area[3]) {
            arrangeMore();
            return false;
        }
        return setInMore(button, false);
    }

    /**
     * Returns false only for ineligible buttons. Otherwise it rearranges the menu, even when
     * membership did not change.
     */
    public boolean setInMore(Button button, boolean inMore) {
        if (!button.canBeInMore()) return false;
        if (!inMore) button.flags &= ~MORE;
        else if ((button.flags & MORE) == 0) {
            button.flags = (button.flags | MORE) & ~HIDE;
            // A new member moves to the end of buttons and of lines, so it is the last child in
            // arrangement order and cfg writes it last. A button without a stored line gets an
            // empty one.
            buttons.remove(button); buttons.add(button);
            Line owner = null;
            for (Line line : lines) if (line.button == button) owner = line;
            lines.remove(owner); lines.add(owner == null ? new Line("", button) : owner);
        }
        arrangeMore();
        return true;
    }

    public List<Button> arrangeMore() {
        return arrangeMore(null);
    }

    /**
     * Exact, case-sensitive linear search; parse relies on it to reject duplicate names.
     */
    public Button find(String name) {
        for (Button button : buttons) if (button.name.equals(name)) return button;
        return null;
    }

    /**
     * Fits a requested rectangle to the screen. The width is at least two grid columns, the height
     * at least that distance scaled by screenAspect, both at most 1, and the origin is shifted so
     * the rectangle stays inside. For gridCount 50 and screenAspect 1.6, minW = .04 and minH =
     * .064, so a .01 wide request becomes .04 wide.
     */
    public void rect(Button button, float x, float y, float w, float h) {
        float x1, y1, x2, y2, minW = 2f / gridCount, minH = screenAspect * minW;
        // The height minimum is capped at 1 so the clamp bounds cannot cross when screenAspect *
        // minW exceeds 1.
        w = clamp(w, minW, 1f); h = clamp(h, Math.min(1f, minH), 1f);
        x1 = clamp(x, 0f, 1f - w); y1 = clamp(y, 0f, 1f - h);
        x2 = x1 + w; y2 = y1 + h;
        if (snap) {
            x1 = Math.round(x1 * gridCount) / (float) gridCount;
            x2 = Math.round(x2 * gridCount) / (float) gridCount;
            // The vertical step is 1/rows with a fractional row count; for gridCount 50 and
            // screenAspect 1.6, rows = 31.25.
            float rows = gridCount / screenAspect;
            y1 = Math.round(y1 * rows) / rows;
            y2 = Math.round(y2 * rows) / rows;
            // If rounding pushes y2 past 1, the button shifts up to end on the last whole row:
            // with rows 31.25, bottom is 31/31.25 = .992. x is pulled back the same way, and the
            // max(0) below covers shifts that went below 0.
            if (y2 > 1f) { float bottom = (float) Math.floor(rows) / rows; y1 -= y2 - bottom; y2 = bottom; }
            if (x2 > 1f) { float over = x2 - 1f; x1 -= over; x2 = 1f; }
        }
        button.x1 = Math.max(0f, x1); button.y1 = Math.max(0f, y1);
        button.x2 = x2; button.y2 = y2;
        // With previewAspect equal to screenAspect, parse's height formula turns this aspect back
        // into the same height on the next load.
        button.aspect = button.height() / (button.width() * screenAspect);
    }

    /**
     * Makes the custom_ buttons follow entries. A missing button is created with alpha 155 at its
     * slot, with height width * screenAspect (aspect 1 unless clamped). Existing buttons keep
     * their position but take the entry's command and texture. custom_ buttons without an entry
     * are removed together with their lines.
     */
    public void mergeCustom(List<CustomButtons.Entry> entries, Map<String, String> textures) {
        Set<String> active = new HashSet<>();
        int last = CustomButtons.lastSlot(entries);
        for (CustomButtons.Entry entry : entries) {
            String name = entry.buttonName();
            active.add(name);
            Button button = find(name);
            if (button == null) {
                button = new Button(name, textures.get(name), entry.command());
                button.a = 155;
                float[] r = CustomButtons.slotRect(entry.slot, last);
                rect(button, r[0], r[1], r[2] - r[0], (r[2] - r[0]) * screenAspect);
                buttons.add(button); lines.add(new Line("", button));
            }
            button.command = entry.command();
            button.texture = textures.get(name);
        }
        buttons.removeIf(button -> button.name.startsWith("custom_") && !active.contains(button.name));
        lines.removeIf(line -> line.button != null && !buttons.contains(line.button));
    }

    /**
     * Replaces every button with those of defaults, refitted to this layout's grid and screen
     * aspect, and keeps all non-button lines. The Button objects are shared, not copied, so
     * defaults holds the same resized buttons. Restored buttons get empty lines appended before
     * the custom buttons are merged.
     */
    public void reset(TouchLayout defaults, List<CustomButtons.Entry> entries, Map<String, String> textures) {
        lines.removeIf(line -> line.button != null);
        buttons.clear();
        for (Button button : defaults.buttons) {
            rect(button, button.x1, button.y1, button.width(), button.height());
            buttons.add(button); lines.add(new Line("", button));
        }
        mergeCustom(entries, textures);
    }

    /**
     * parse can read the output back, and profileFile recovers selectedProfile from it.
     */
    public String cfg(String selectedProfile) {
        StringBuilder cfg = new StringBuilder(HEADER + "\n");
        cfg.append("touch_config_file ").append(quote(selectedProfile)).append('\n');
        cfg.append("touch_grid_count ").append(gridCount).append('\n');
        cfg.append("touch_grid_enable ").append(snap ? 1 : 0).append('\n');
        // The header, grid and profile lines were already written above, so source copies are
        // skipped to keep one of each.
        for (Line line : lines) {
            List<String> command = tokens(line.text);
            if (line.text.equals(HEADER) || !command.isEmpty() && (command.get(0).equals("touch_config_file") ||
                    command.get(0).equals("touch_grid_count") || command.get(0).equals("touch_grid_enable")))
                continue;
            // Button lines are regenerated from the current state, so moves, colours and menu
            // flags are saved; other lines keep their original text.
            cfg.append(line.button == null ? line.text : line.button.cfg()).append('\n');
        }
        return cfg.toString();
    }

    /**
     * The last touch_config_file line wins.
     */
    public static String profileFile(String content) {
        String selected = "touch.cfg";
        for (String raw : content.split("\\R")) {
            List<String> command = tokens(raw);
            if (command.size() >= 2 && command.get(0).equals("touch_config_file")) selected = command.get(1);
        }
        // A name with characters other than letters, digits, underscore, dot and hyphen, without
        // the .cfg suffix, or containing '..' falls back to touch.cfg. So the result has no path
        // separators.
        return selected.matches("[A-Za-z0-9_.-]+\\.cfg") && !selected.contains("..") ? selected : "touch.cfg";
    }

    /**
     * Splits a console line. A quoted token runs to the closing quote or the end of the line and
     * keeps spaces. An unquoted token ends at whitespace or ';', which is consumed, so a;b gives a
     * and b. Text from // at a token boundary is ignored, and "" yields an empty token.
     */
    public static List<String> tokens(String line) {
        List<String> result = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
            if (i == line.length() || line.startsWith("//", i)) break;
            boolean quoted = line.charAt(i) == '"';
            StringBuilder token = new StringBuilder();
            if (quoted) i++;
            while (i < line.length()) {
                char c = line.charAt(i++);
                if (quoted && c == '"' || !quoted && (Character.isWhitespace(c) || c == ';')) break;
                // An escaped quote or backslash is appended and skipped, matching quote().
                if (quoted && c == '\\' && i < line.length() && (line.charAt(i) == '"' || line.charAt(i) == '\\')) c = line.charAt(++i - 1);
                token.append(c);
            }
            result.add(token.toString());
        }
        return result;
    }

    /**
     * Backslashes are escaped before quotes; the reverse order would double the backslash added in
     * front of each quote.
     */
    private static String quote(String value) { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
    private static float clamp(float v, float low, float high) { return Math.max(low, Math.min(high, v)); }

    /**
     * Only finite values pass; strings such as NaN or Infinity parse but are rejected like
     * unparsable text.
     */
    private static float number(String text) throws IOException {
        try { float value = Float.parseFloat(text); if (Float.isFinite(value)) return value; }
        catch (NumberFormatException ignored) { }
        throw new IOException("已保存的布局中包含无效数字。");
    }

    private static int integer(String text) throws IOException {
        try { return Integer.parseInt(text); }
        catch (NumberFormatException e) { throw new IOException("已保存的布局中包含无效数字。", e); }
    }

    /**
     * Out-of-range channels are clamped to 0..255 rather than rejected; non-integers still throw.
     */
    private static int channel(String text) throws IOException { return Math.max(0, Math.min(255, integer(text))); }
}
