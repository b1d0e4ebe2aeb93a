/*
 * Shows the user's custom on-screen buttons, read from a file through CustomButtons, and lets them
 * add, change or remove each one. onCreate builds the fixed header, loads the entries and calls
 * render, which rebuilds the list from the entries field on every call. Every change is made in a
 * copy of the list and passed to persist. persist writes the file, and only when the write
 * succeeds does it replace entries and redraw. An error from the load stays in loadError, and
 * stays shown in the status line, until a save succeeds.
 */
package com.calvinor.flat;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calvinor.flat.CustomButtons.Entry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Where you design your own on-screen buttons. */
public final class CustomButtonsActivity extends Activity {
	private Skin skin;
	private CustomButtonIcons icons;
	/**
	 * Starts empty so that render still works when the load throws and this is never reassigned.
	 */
	private List<Entry> entries = new ArrayList<>();
	/**
	 * Message from a failed load. It is cleared only by a successful persist, so the warning
	 * survives any number of redraws.
	 */
	private String loadError;
	/**
	 * Status line inside the limits panel. render rewrites both its text and its colour.
	 */
	private TextView status;
	/**
	 * Container that render empties and refills. The header views added before it stay untouched.
	 */
	private LinearLayout list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		icons = new CustomButtonIcons(this);
		skin = Skin.of(this, getIntent().getStringExtra("franchise"));
		ViewGroup column = skin.screen("自定义按钮",
				"屏幕按钮：按下某个按键或鼠标按钮，用于在按键（G、F、R、Z、鼠标 3……）或组合键（E + R、Shift + E……）上执行操作的附加内容，或运行控制台命令（noclip、kill、+attack……）的按钮。只有你在此添加的按钮会出现在游戏中；打开生成菜单或上下文菜单时，它们会与其他按钮一起隐藏。");

		ViewGroup limits = skin.panel(skin.accent);
		status = skin.text("", 14, 0xffe6eaed);
		limits.addView(status);
		limits.addView(skin.text(
				"更改在下次游戏启动时生效。新按钮从屏幕顶部中间开始并依次向下排列。如果变得拥挤，可在启动器的「控制布局编辑器」中更改其颜色、位置和大小，或在游戏中用齿轮按钮移动和调整大小。",
				12.5f, 0xff8d99a3), skin.below(6));
		limits.addView(skin.primary("添加按钮", () -> edit(null)), skin.below(12));
		column.addView(limits, skin.below(20));

		list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		column.addView(list);

		// On failure entries keeps its empty list, so the screen shows no buttons plus the error,
		// not a crash.
		try {
			entries = CustomButtons.load(CustomButtons.file(this));
		} catch (IOException e) {
			loadError = e.getMessage();
		}
		render();
	}

	private void render() {
		// Rebuilding from scratch keeps rows in step with entries after each add, edit or removal.
		list.removeAllViews();
		int n = entries.size();
		// The error takes priority over the count. Otherwise n picks the text: 0 gives the empty
		// message, 1 ends with ".", and 2 or more ends with "s.".
		status.setText(loadError != null ? loadError + " 添加按钮将替换它。"
				: n == 0 ? "没有自定义按钮。游戏仅显示标准控件。"
						: n + " 自定义按钮" + (n == 1 ? "." : "s."));
		status.setTextColor(loadError != null ? 0xffe8604f : 0xffe6eaed);
		// With no entries, the section header, rows and footer hint are all left out.
		if (n == 0) return;

		list.addView(skin.section("你的按钮"), skin.below(28));
		for (Entry e : entries) {
			ImageView icon = new ImageView(this);
			icon.setImageBitmap(icons.bitmap(e.shape, e.label));
			icon.setLayoutParams(new LinearLayout.LayoutParams(skin.dp(44), skin.dp(44)));

			String title;
			String sub;
			if (e.isCommand()) {
				/* Commands that hold nothing just run on tap, so they show no mode. */
				String behaviour = CustomButtons.holdsCommands(e.consoleCommand) ? e.effectiveMode().title : "轻触时运行";
				// A command longer than 60 characters is cut to its first 59 plus an ellipsis, so
				// a 75-character command shows as 60 characters.
				String command = e.consoleCommand.length() > 60
						? e.consoleCommand.substring(0, 59) + "…" : e.consoleCommand;
				title = e.label + "  ·  Command";
				sub = command + " · " + behaviour + " · " + e.shape.title;
			} else {
				CustomButtonKeys.Key key = CustomButtonKeys.get(e.key);
				CustomButtonKeys.Key with = CustomButtonKeys.get(e.with);
				// Wheel keys show a per-step description instead of a hold or toggle mode.
				String behaviour = e.hasWheel() ? "每触一步" : e.mode.title;
				// A chord reads as the held key, then "+", then the tapped key, for example "Shift
				// + E".
				title = e.label + "  ·  " + (with == null ? key.title : with.title + " + " + key.title);
				sub = e.keySpec() + " · " + behaviour + " · " + e.shape.title;
			}
			// The lambda captures this row's entry, so a tap opens the editor for exactly that
			// button.
			View row = skin.row(title, sub, icon, () -> edit(e));
			/* A long press asks before removing the button. */
			row.setOnLongClickListener(v -> {
				confirmRemove(e);
				return true;
			});
			list.addView(row);
		}

		list.addView(skin.text("点击按钮可更改，长按可移除。", 12.5f, 0xff5b666f), skin.below(10));
	}

	/** Saves the whole design; returns false when the write failed. */
	private boolean persist(List<Entry> next) {
		try {
			CustomButtons.save(CustomButtons.file(this), next);
			entries = next;
			loadError = null;
			render();
			return true;
		} catch (IOException e) {
			/* A write failure is loud — nothing was saved, the dialog stays open. */
			new AlertDialog.Builder(this).setTitle("自定义按钮")
					.setMessage("无法保存：" + e.getMessage())
					.setPositiveButton("OK", null)
					.show();
			return false;
		}
	}

	private void confirmRemove(Entry e) {
		new AlertDialog.Builder(this)
				.setTitle("移除 " + e.label + " 按钮？")
				.setMessage("它将在下次启动时从游戏中消失。")
				.setPositiveButton("移除 ", (d, w) -> remove(e))
				.setNegativeButton("Cancel", null)
				.show();
	}

	private void remove(Entry e) {
		List<Entry> next = new ArrayList<>(entries);
		// Removal matches by id, not by object identity, and drops every entry with that id. The
		// copy keeps entries intact if persist fails.
		next.removeIf(x -> x.id == e.id);
		persist(next);
	}

	/**
	 * One dialog for add and edit: choose what the button presses, how tapping behaves,
	 * and how that icon reads. {@code current} is null when adding.
	 */
	private void edit(Entry current) {
		List<CustomButtonKeys.Key> all = CustomButtonKeys.all();
		// Single-element arrays hold the dialog's state so that lambdas and listeners can change
		// it through references that are effectively final.
		boolean[] asCommand = {current != null && current.isCommand()};
		/*
		 * The inputs are edited in place by index rather than read back at save time,
		 * so the label can be re-derived the moment either key changes.
		 */
		int[] picked = {Math.max(0, CustomButtonKeys.indexOf(
				current != null && !current.isCommand() ? current.key : "KEY_G"))};
		// Position in chordLabels, where 0 means no chord key. A key at index 3 of all therefore
		// sits at position 4.
		int[] chordPicked = {current == null || current.with == null
				? 0 : Math.max(0, CustomButtonKeys.indexOf(current.with)) + 1};
		CustomButtons.Shape[] shape = {current == null ? CustomButtons.Shape.CIRCLE : current.shape};
		CustomButtons.Mode[] mode = {current == null ? CustomButtons.Mode.HOLD : current.mode};

		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(skin.dp(24), skin.dp(8), skin.dp(24), skin.dp(4));

		/* A live preview, so the shapes read before anything is saved. */
		ImageView preview = new ImageView(this);
		LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(
				skin.dp(76), skin.dp(76));
		previewLp.gravity = Gravity.CENTER_HORIZONTAL;
		column.addView(preview, previewLp);

		/* Key or Command decides which inputs are real, so it switches them directly. */
		column.addView(skin.label("按钮按压", 0xff8d99a3), skin.below(12));
		LinearLayout kind = new LinearLayout(this);
		column.addView(kind, skin.below(6));

		LinearLayout keyInputs = new LinearLayout(this);
		keyInputs.setOrientation(LinearLayout.VERTICAL);
		column.addView(keyInputs);

		/* Two keys make a chord: the first held, the second tapped — in that order. */
		keyInputs.addView(skin.label("Key", 0xff8d99a3), skin.below(14));
		List<String> labels = new ArrayList<>();
		// Built in the same order as all, so a spinner position is directly an index into all.
		for (CustomButtonKeys.Key k : all) labels.add(k.group + ": " + k);
		AdapterView<?> keySpinner = skin.spinner(labels);
		keySpinner.setSelection(picked[0]);
		keyInputs.addView(keySpinner, skin.below(6));
		keyInputs.addView(skin.label("与（先按住）一起", 0xff8d99a3), skin.below(14));
		List<String> chordLabels = new ArrayList<>();
		// This extra first item shifts every key down by one; chordKeyName undoes that shift.
		chordLabels.add("无：仅此按键");
		for (CustomButtonKeys.Key k : all) chordLabels.add(k.group + ": " + k);
		AdapterView<?> withSpinner = skin.spinner(chordLabels);
		withSpinner.setSelection(chordPicked[0]);
		keyInputs.addView(withSpinner, skin.below(6));

		LinearLayout commandInputs = new LinearLayout(this);
		commandInputs.setOrientation(LinearLayout.VERTICAL);
		column.addView(commandInputs);

		commandInputs.addView(skin.label("控制台命令", 0xff8d99a3), skin.below(14));
		EditText command = skin.input("noclip", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		command.setSingleLine(true);
		// Caps typing at MAX_COMMAND characters, so input cannot go past what validation accepts.
		command.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CustomButtons.MAX_COMMAND)});
		if (current != null && current.isCommand()) command.setText(current.consoleCommand);
		commandInputs.addView(command, skin.below(6));
		commandInputs.addView(skin.text(
				"你会输入到控制台的内容。多条命令：用 ; 分隔（\"+duck; +attack\"）。以 + 开头的命令（+attack、+duck、+speed）在按住按钮期间保持按住。示例：noclip · kill · say hello · impulse 100 · +attack",
				12.5f, 0xff5b666f), skin.below(6));

		column.addView(skin.label("标签 · 1 到 4 个字符", 0xff8d99a3), skin.below(14));
		EditText label = skin.input(all.get(picked[0]).label,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		label.setFilters(new InputFilter[]{new InputFilter.LengthFilter(CustomButtons.MAX_LABEL)});
		// Gives null for position 0. Otherwise it gives the name at position minus one, so
		// position 4 maps to all.get(3).
		java.util.function.Supplier<String> chordKeyName = () -> chordPicked[0] == 0
				? null : all.get(chordPicked[0] - 1).name;
		/* The default label for the current key or command, also shown as the hint. */
		java.util.function.Supplier<String> placeholder = () -> asCommand[0]
				? CustomButtons.defaultCommandLabel(command.getText().toString())
				: CustomButtons.defaultLabel(all.get(picked[0]).name, chordKeyName.get());
		// An existing button keeps its saved label. A new one starts on the default for the
		// current key.
		label.setText(current != null ? current.label : placeholder.get());
		label.setHint(placeholder.get());
		column.addView(label, skin.below(6));

		/* The label follows your key, but stops the moment you have typed your own. */
		String[] followed = {placeholder.get()};
		Runnable followLabel = () -> {
			String typed = label.getText().toString().trim();
			String next = placeholder.get();
			if (typed.isEmpty() || typed.equals(followed[0])) label.setText(next);
			label.setHint(next);
			followed[0] = next;
		};

		column.addView(skin.label("Shape", 0xff8d99a3), skin.below(14));
		LinearLayout shapes = new LinearLayout(this);
		column.addView(shapes, skin.below(6));

		TextView behaviourTitle = skin.label("Behaviour", 0xff8d99a3);
		column.addView(behaviourTitle, skin.below(14));
		LinearLayout toggles = new LinearLayout(this);
		column.addView(toggles, skin.below(6));
		TextView hint = skin.text("", 12.5f, 0xff5b666f);
		column.addView(hint, skin.below(6));

		// Holder that lets the segment callbacks built inside updateCommand call updateCommand
		// itself. It is assigned just after the lambda is defined.
		Runnable[] refresh = new Runnable[1];
		/* Everything that changes when you change how it is pressed. */
		Runnable updateCommand = () -> {
			kind.removeAllViews();
			addSegment(kind, "Key", !asCommand[0], () -> {
				asCommand[0] = false;
				followLabel.run();
				refresh[0].run();
			});
			addSegment(kind, "Command", asCommand[0], () -> {
				asCommand[0] = true;
				followLabel.run();
				refresh[0].run();
			});

			// Only one set of inputs is visible at a time. The hidden set keeps its values, so
			// switching back restores them.
			keyInputs.setVisibility(asCommand[0] ? View.GONE : View.VISIBLE);
			commandInputs.setVisibility(asCommand[0] ? View.VISIBLE : View.GONE);

			/* The gesture only describes something that presses a key. */
			List<CustomButtons.Mode> available = new ArrayList<>();
			String shown;
			String note;
			if (asCommand[0]) {
				String typed = command.getText().toString();
				shown = CustomButtons.normalizeCommandLabel(label.getText().toString(), typed);
				boolean presses = CustomButtons.holdsCommands(typed);
				boolean canToggle = CustomButtons.canToggle(typed);
				// A command that holds nothing gets no modes. One that holds but cannot toggle
				// gets only HOLD, so no mode row is offered.
				if (presses) available.add(CustomButtons.Mode.HOLD);
				if (canToggle) available.add(CustomButtons.Mode.TOGGLE);
				/* The note describes the gesture you are choosing, not the other. */
				boolean held = CustomButtons.commandParts(typed).stream()
						.allMatch(t -> t.startsWith("+"));
				// If the command holds nothing, it runs on each tap. If TOGGLE is chosen and
				// allowed, the note explains toggling. Otherwise the hold note is used, with a
				// warning added when toggling is not possible.
				note = !presses
						? "每次轻按按钮时运行命令。"
						: mode[0] == CustomButtons.Mode.TOGGLE && canToggle
								? "轻按以按住 + 命令，再次轻按以松开。"
								: (held
										? "按住按钮期间保持按住。"
										: "按住按钮时会保持按住 + 命令；其他命令则在按下时运行一次。")
										+ (canToggle ? ""
												: "切换模式只能使用 + 命令，后面不能带任何内容（+duck；+attack）。");
			} else {
				CustomButtonKeys.Key key = all.get(picked[0]);
				CustomButtonKeys.Key with = CustomButtonKeys.get(chordKeyName.get());
				/* A wheel is not pressed, so hold and toggle mean nothing to it, nor to a chord with one. */
				boolean scrolls = key.isWheel() || with != null && with.isWheel();
				shown = CustomButtons.normalizeLabel(label.getText().toString(), key.name, chordKeyName.get());
				if (!scrolls) available.addAll(Arrays.asList(CustomButtons.Mode.values()));
				String subject = with == null ? "按键为" : "两个按键均为";
				note = scrolls
						? "滚轮：每次点按一步，按住时连续触发。"
						: mode[0] == CustomButtons.Mode.HOLD
								? subject + " 在你按住按钮期间。"
								: "点按按下，再次点按释放。";
			}
			// The preview shows "?" when the current label cannot be normalized, which signals it
			// would be refused on save.
			preview.setImageBitmap(icons.bitmap(shape[0], shown == null ? "?" : shown));

			shapes.removeAllViews();
			for (CustomButtons.Shape s : CustomButtons.Shape.values())
				addSegment(shapes, s.title, s == shape[0], () -> {
					shape[0] = s;
					refresh[0].run();
				});

			/* A choice of one is not a choice, so it gets no row to tap. */
			toggles.removeAllViews();
			// With one choice or none, the mode row is hidden.
			boolean offer = available.size() > 1;
			toggles.setVisibility(offer ? View.VISIBLE : View.GONE);
			// For commands the title stays visible even without a mode row, because the note below
			// still describes the behaviour.
			behaviourTitle.setVisibility(offer || asCommand[0] ? View.VISIBLE : View.GONE);
			if (offer)
				for (CustomButtons.Mode m : available)
					addSegment(toggles, m.title, m == mode[0], () -> {
						mode[0] = m;
						refresh[0].run();
					});

			hint.setText(note);
		};
		refresh[0] = updateCommand;
		keySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
				// Skips the callback when the position has not changed, such as the spinner
				// reporting its initial selection, so the label is not re-derived for nothing.
				if (pos == picked[0]) return;
				picked[0] = pos;
				followLabel.run();
				refresh[0].run();
			}
			@Override public void onNothingSelected(AdapterView<?> p) {}
		});
		withSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
				if (pos == chordPicked[0]) return;
				chordPicked[0] = pos;
				followLabel.run();
				refresh[0].run();
			}
			@Override public void onNothingSelected(AdapterView<?> p) {}
		});
		command.addTextChangedListener(new android.text.TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(android.text.Editable e) {
				followLabel.run();
				refresh[0].run();
			}
		});
		label.addTextChangedListener(new android.text.TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(android.text.Editable e) {
				// Typing in the label only redraws the preview. It does not call followLabel,
				// which would overwrite the typed text.
				refresh[0].run();
			}
		});
		// First draw, after every listener is attached.
		refresh[0].run();

		ScrollView scroll = Skin.scroller(this);
		scroll.addView(column, new android.widget.FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The Save listener is null here; the real handler is attached in the show listener below.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(current == null ? "添加按钮" : "更改按钮").setView(scroll)
				.setPositiveButton("Save", null)
				.setNegativeButton("Cancel", null);
		if (current != null)
			builder.setNeutralButton("移除 ", (d, w) -> confirmRemove(current));

		AlertDialog dialog = builder.create();
		/*
		 * Validation must keep the dialog open on an error, so the button is routed here
		 * rather than dismissing it.
		 */
		dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
			// A new button takes the next id and slot worked out from the saved entries. An edited
			// one keeps both, so it keeps its place on screen.
			int id = current == null ? CustomButtons.nextId(entries) : current.id;
			int slot = current == null ? CustomButtons.nextSlot(entries) : current.slot;
			Entry e;
			if (asCommand[0]) {
				String typed = command.getText().toString().trim();
				// Checks run in this order: command text, then label, then mode, then validate.
				// Each failure marks its field and returns with the dialog open.
				String error = CustomButtons.commandError(typed);
				if (error != null) {
					command.setError(error);
					return;
				}
				String text = CustomButtons.normalizeCommandLabel(label.getText().toString(), typed);
				if (text == null) {
					label.setError("1 到 4 个字符");
					return;
				}
				/* Toggle only when the command can toggle; otherwise it holds. */
				CustomButtons.Mode effective = mode[0] == CustomButtons.Mode.TOGGLE
						&& CustomButtons.canToggle(typed) ? CustomButtons.Mode.TOGGLE : CustomButtons.Mode.HOLD;
				try {
					e = CustomButtons.validate(Entry.ofCommand(id, slot, typed, text, shape[0], effective));
				} catch (IllegalArgumentException bad) {
					command.setError(bad.getMessage());
					return;
				}
			} else {
				CustomButtonKeys.Key key = all.get(picked[0]);
				String chordKey = chordKeyName.get();
				// Choosing the same key as both the held key and the tapped key is refused before
				// the label check.
				if (key.name.equals(chordKey)) {
					new AlertDialog.Builder(this).setTitle("自定义按钮")
							.setMessage("选择两个不同的按键，或“无”。")
							.setPositiveButton("OK", null)
							.show();
					return;
				}
				String text = CustomButtons.normalizeLabel(label.getText().toString(), key.name, chordKey);
				if (text == null) {
					label.setError("1 到 4 个字符");
					return;
				}
				e = new Entry(id, slot, key.name, chordKey, text, shape[0], mode[0]);
			}
			// An edit replaces the entry with the matching id in place, so the order of entries is
			// kept.
			List<Entry> next = new ArrayList<>(entries);
			if (current == null) next.add(e);
			else for (int i = 0; i < next.size(); i++)
				if (next.get(i).id == current.id) next.set(i, e);
			/* Only close once the design is saved; otherwise it stays open. */
			if (persist(next)) dialog.dismiss();
		}));
		dialog.show();
	}

	private void addSegment(LinearLayout row, String text, boolean active, Runnable action) {
		// Zero width with weight 1 shares the row equally among its segments, whatever their text
		// length.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				0, skin.dp(38), 1);
		// Only segments after the first get a left gap, so the row has no leading margin.
		if (row.getChildCount() > 0) lp.leftMargin = skin.dp(6);
		row.addView(skin.segment(text, active, action), lp);
	}
}
