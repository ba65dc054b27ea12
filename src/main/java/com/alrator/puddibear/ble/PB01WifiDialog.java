/*
 * Builds, entirely in code, a bottom-sheet dialog for picking a Wi-Fi network and typing its
 * password, and exposes its inputs and buttons as package-visible fields so the caller attaches
 * the behaviour. The constructor assembles a header, a scrollable form and a connect button that
 * starts disabled. show() then turns the window into a dimmed, floating sheet sized to the screen.
 * setPasswordRequired and setNetworkLabel let the caller update the form as choices change, while
 * NetworkAdapter renders the network list with its last row reserved for manual entry. Shared
 * static helpers convert dp and build the styled views so every control uses the same palette and
 * shapes.
 */
package com.alrator.puddibear.ble;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

final class PB01WifiDialog extends Dialog {
    /**
     * Same RGB as ACTION at a low alpha of 0x0c; pressable uses it as the ripple colour on light
     * surfaces.
     */
    static final int INTERACTION_HIGHLIGHT = 0x0c975014;

    private static final Typeface BODY = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final int WHITE = Color.WHITE;
    private static final int BRAND = 0xffffaa5a;
    private static final int BRAND_PRESSED = 0xffe79b30;
    private static final int ON_BRAND = 0xff3d2c12;
    private static final int ACTION = 0xff975014;
    private static final int SURFACE = 0xfffffaf0;
    private static final int DISABLED = 0xffefeeec;
    private static final int SEPARATOR = 0xffefebe3;
    private static final int ACCENT_SURFACE = 0xfffff1dc;
    private static final int INK = 0xff30343b;
    private static final int SECONDARY = 0xff707078;
    private static final int SELECTION_HIGHLIGHT = 0x33ffaa5a;

    final EditText ssidInput;
    final EditText passwordInput;
    final Switch manualOpenInput;
    final Button networkSelector;
    final Button scanAction;
    final TextView scanHint;
    final TextView passwordHint;
    final Button connectButton;
    private final LinearLayout passwordRow;
    private final TextView passwordLabel;

    PB01WifiDialog(Activity activity) {
        super(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        Context context = getContext();

        // SheetLayout caps the measured height so a tall form scrolls instead of pushing the
        // connect button off screen.
        SheetLayout root = new SheetLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int sidePadding = dp(context, 24);
        root.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);
        root.setBackground(rounded(context, SURFACE, 28));
        // Clips children to the rounded outline that the GradientDrawable background supplies, so
        // nothing draws past the 28dp corners.
        root.setClipToOutline(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Opts out of automatic force-dark so the fixed light palette below is not recoloured
            // on Q and later.
            root.setForceDarkAllowed(false);
        }

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView iconBadge = new ImageView(context);
        iconBadge.setImageDrawable(new Icon(context, Icon.WIFI, 26, ACTION));
        iconBadge.setPadding(dp(context, 9), dp(context, 9), dp(context, 9), dp(context, 9));
        iconBadge.setBackground(rounded(context, ACCENT_SURFACE, 13));
        iconBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(iconBadge, new LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)));
        LinearLayout headerText = new LinearLayout(context);
        headerText.setOrientation(LinearLayout.VERTICAL);
        headerText.addView(text(context, "连接 Wi-Fi", 22, INK, true));
        TextView headerHint = text(context, "为小熊选择可用网络", 13, SECONDARY, false);
        LinearLayout.LayoutParams hintParams = wrap();
        hintParams.topMargin = dp(context, 4);
        headerText.addView(headerHint, hintParams);
        LinearLayout.LayoutParams gapParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        gapParams.leftMargin = dp(context, 12);
        header.addView(headerText, gapParams);
        ImageButton closeButton = new ImageButton(context);
        closeButton.setContentDescription("取消配网");
        closeButton.setImageDrawable(new Icon(context, Icon.CLOSE, 16, SECONDARY));
        ColorStateList closeRipple = ColorStateList.valueOf(0x15000000);
        // The 8dp inset makes the visible pressed shape 32dp inside the 48dp touch target; with
        // 16dp padding on each side the icon area is 48 - 32 = 16dp, matching the 16dp CLOSE icon.
        closeButton.setBackground(new RippleDrawable(
                closeRipple,
                new InsetDrawable(rounded(context, SEPARATOR, 16), dp(context, 8)),
                new InsetDrawable(rounded(context, WHITE, 16), dp(context, 8))));
        closeButton.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        // cancel() rather than dismiss(), so any cancel listener the caller registered is
        // notified, just as for the back key and outside taps.
        closeButton.setOnClickListener(v -> cancel());
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        root.addView(header, wrap());

        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(0, dp(context, 24), 0, 0);

        TextView networkLabel = text(context, "Wi-Fi 网络", 13, SECONDARY, false);
        form.addView(networkLabel, wrap());

        networkSelector = button(context, "请选择 Wi-Fi", INK, 16);
        networkSelector.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        networkSelector.setSingleLine(true);
        networkSelector.setEllipsize(TextUtils.TruncateAt.END);
        networkSelector.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        networkSelector.setBackground(pressable(context, WHITE, 16));
        networkSelector.setMinHeight(dp(context, 56));
        add(form, networkSelector, 8);
        // setLabelFor needs a real view id, which is why button() and input() assign one with
        // generateViewId.
        networkLabel.setLabelFor(networkSelector.getId());

        scanHint = text(context, "正在查找附近的 Wi-Fi…", 12, SECONDARY, false);
        add(form, scanHint, 8);

        scanAction = button(context, "开启定位服务", ACTION, 14);
        scanAction.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        scanAction.setBackground(pressable(context, SURFACE, 12));
        scanAction.setMinHeight(dp(context, 48));
        // The scan action, the manual SSID field and the open-network switch all start GONE; the
        // caller reveals whichever applies.
        scanAction.setVisibility(View.GONE);
        add(form, scanAction, 0);

        ssidInput = input(context, "输入 Wi-Fi 名称");
        ssidInput.setBackground(pressable(context, WHITE, 16));
        ssidInput.setVisibility(View.GONE);
        add(form, ssidInput, 12);

        manualOpenInput = new Switch(context);
        manualOpenInput.setText("无需密码（开放网络）");
        manualOpenInput.setTextColor(INK);
        manualOpenInput.setTextSize(15);
        manualOpenInput.setTypeface(BODY);
        manualOpenInput.setShowText(false);
        manualOpenInput.setSwitchMinWidth(dp(context, 46));
        manualOpenInput.setSwitchPadding(dp(context, 12));
        manualOpenInput.setMinHeight(dp(context, 56));
        manualOpenInput.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        GradientDrawable thumb = rounded(context, WHITE, 12);
        thumb.setSize(dp(context, 24), dp(context, 24));
        manualOpenInput.setThumbDrawable(thumb);
        manualOpenInput.setThumbTintList(ColorStateList.valueOf(WHITE));
        GradientDrawable track = rounded(context, SEPARATOR, 15);
        track.setSize(dp(context, 46), dp(context, 28));
        manualOpenInput.setTrackDrawable(track);
        // The checked state must be listed first because ColorStateList takes the first matching
        // entry; the empty state set is the fallback for unchecked.
        manualOpenInput.setTrackTintList(new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_checked }, new int[0] },
                new int[] { BRAND, SEPARATOR }));
        manualOpenInput.setBackground(pressable(context, WHITE, 16));
        manualOpenInput.setVisibility(View.GONE);
        add(form, manualOpenInput, 12);

        passwordLabel = text(context, "密码", 13, SECONDARY, false);
        add(form, passwordLabel, 20);

        passwordRow = new LinearLayout(context);
        passwordRow.setGravity(Gravity.CENTER_VERTICAL);
        passwordRow.setBackground(rounded(context, WHITE, 16));
        passwordInput = input(context, "输入 Wi-Fi 密码");
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTypeface(BODY);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordRow.addView(passwordInput,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        passwordLabel.setLabelFor(passwordInput.getId());
        Button reveal = button(context, "显示", ACTION, 14);
        reveal.setContentDescription("显示密码");
        reveal.setPadding(dp(context, 12), 0, dp(context, 16), 0);
        reveal.setBackground(pressable(context, WHITE, 16));
        reveal.setMinHeight(dp(context, 56));
        // Toggles between masked and plain text. The flag is true when the field is currently
        // masked, so masked switches to plain and the label becomes the hide wording, and the
        // reverse.
        reveal.setOnClickListener(v -> {
            int start = passwordInput.getSelectionStart();
            int end = passwordInput.getSelectionEnd();
            boolean showing = passwordInput.getTransformationMethod()
                    instanceof PasswordTransformationMethod;
            passwordInput.setTransformationMethod(showing
                    ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            // Reapplies the selection read before the swap so the caret stays where it was;
            // Math.max guards the -1 that getSelectionStart/End return when there is no selection.
            passwordInput.setSelection(Math.max(0, start), Math.max(0, end));
            reveal.setText(showing ? "隐藏" : "显示");
            reveal.setContentDescription(showing ? "隐藏密码" : "显示密码");
        });
        passwordRow.addView(reveal, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        add(form, passwordRow, 8);
        passwordHint = text(context, "密码至少 8 位", 12, SECONDARY, false);
        add(form, passwordHint, 8);

        // The scroll view gets weight 1 in the height-capped root, so when the form is taller than
        // the cap only this region shrinks and scrolls while the header and connect button stay
        // visible.
        ScrollView formScroll = new ScrollView(context);
        formScroll.setFillViewport(false);
        formScroll.setClipToPadding(false);
        formScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        formScroll.addView(form);
        root.addView(formScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        connectButton = button(context, "连接 Wi-Fi", ON_BRAND, 17);
        connectButton.setTypeface(MEDIUM);
        StateListDrawable connectBackground = new StateListDrawable();
        // StateListDrawable uses the first matching state, so disabled is listed before pressed: a
        // disabled button never shows the pressed colour. The empty set must stay last as the
        // default.
        connectBackground.addState(new int[] { -android.R.attr.state_enabled },
                rounded(context, DISABLED, 16));
        connectBackground.addState(new int[] { android.R.attr.state_pressed },
                rounded(context, BRAND_PRESSED, 16));
        connectBackground.addState(new int[0], rounded(context, BRAND, 16));
        connectButton.setBackground(connectBackground);
        connectButton.setTextColor(new ColorStateList(
                new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
                new int[] { SECONDARY, ON_BRAND }));
        connectButton.setMinHeight(dp(context, 56));
        // Starts disabled; the caller enables it once the inputs are valid.
        connectButton.setEnabled(false);
        add(root, connectButton, 24);

        setContentView(root);
        // Outside taps cancel the dialog just as the close button does.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        // Window changes are applied after super.show() so they act on the window as created and
        // shown.
        super.show();
        Window window = getWindow();
        // 0 removes the window animations, so the sheet appears without a transition.
        window.setWindowAnimations(0);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Clearing the decor padding and background leaves only the rounded root visible, so its
        // corners are not framed by the theme's dialog background.
        window.getDecorView().setPadding(0, 0, 0, 0);
        // FLAG_DIM_BEHIND must be set to let setDimAmount take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_SECURE);
        window.setDimAmount(0.30f);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Width is 420dp or the screen width minus 16dp a side, whichever is smaller. At density 3
        // on a 1080px screen: min(1260, 1080 - 96) = 984px.
        int sheetWidth = Math.min(dp(getContext(), 420),
                getContext().getResources().getDisplayMetrics().widthPixels
                        - dp(getContext(), 32));
        window.setLayout(sheetWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // With BOTTOM gravity, y is measured up from the bottom edge, lifting the sheet 16dp off
        // the screen bottom.
        attributes.y = dp(getContext(), 16);
        window.setAttributes(attributes);
    }

    /**
     * Toggles only the label and the input row; passwordHint's visibility is left to the caller.
     */
    void setPasswordRequired(boolean required) {
        passwordRow.setVisibility(required ? View.VISIBLE : View.GONE);
        passwordLabel.setVisibility(required ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the selector text, its chevron (up when expanded, down otherwise) and an accessibility
     * description that announces the label and whether tapping collapses or expands the list.
     */
    void setNetworkLabel(String label, boolean expanded) {
        networkSelector.setText(label);
        networkSelector.setCompoundDrawablesWithIntrinsicBounds(null, null,
                new Icon(getContext(), expanded ? Icon.CHEVRON_UP : Icon.CHEVRON_DOWN,
                        18, SECONDARY), null);
        networkSelector.setContentDescription("Wi-Fi，" + label + (expanded ? "，点按收起" : "，点按展开"));
    }

    /**
     * Stroke-only vector icons drawn from a 24x24 design grid. The type constant picks the path,
     * and any value other than WIFI, CLOSE, CHECK or CHEVRON_UP falls through to the down chevron.
     */
    private static final class Icon extends Drawable {
        static final int WIFI = 0;
        static final int CLOSE = 1;
        static final int CHEVRON_DOWN = 2;
        static final int CHEVRON_UP = 3;
        static final int CHECK = 4;

        private final int type;
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(Context context, int type, int sizeDp, int tint) {
            this.type = type;
            size = dp(context, sizeDp);
            paint.setColor(tint);
            // The stroke width is in grid units; the canvas scale in draw() enlarges it too, so a
            // 48px icon (scale 2) strokes at 3.6px.
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Maps the 24-unit grid onto the current bounds, which may differ from the intrinsic
            // size when the host stretches the drawable.
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            Path path = new Path();
            if (type == WIFI) {
                path.moveTo(3f, 8f);
                path.quadTo(12f, 1f, 21f, 8f);
                path.moveTo(6.5f, 11.5f);
                path.quadTo(12f, 7f, 17.5f, 11.5f);
                path.moveTo(10f, 15f);
                path.quadTo(12f, 13.5f, 14f, 15f);
                canvas.drawPath(path, paint);
                // With the round cap, a point draws as a dot one stroke width across.
                canvas.drawPoint(12f, 18.5f, paint);
            } else if (type == CLOSE) {
                path.moveTo(7f, 7f);
                path.lineTo(17f, 17f);
                path.moveTo(17f, 7f);
                path.lineTo(7f, 17f);
                canvas.drawPath(path, paint);
            } else if (type == CHECK) {
                path.moveTo(5f, 12f);
                path.lineTo(10f, 17f);
                path.lineTo(19f, 7f);
                canvas.drawPath(path, paint);
            } else {
                boolean up = type == CHEVRON_UP;
                path.moveTo(7f, up ? 14f : 10f);
                path.lineTo(12f, up ? 9f : 15f);
                path.lineTo(17f, up ? 14f : 10f);
                canvas.drawPath(path, paint);
            }
            // Restores the translate and scale so later drawing on the shared canvas is not
            // affected.
            canvas.restore();
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because only thin strokes are drawn and the rest of the bounds stays
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Vertical layout whose height never exceeds the screen height minus 32dp.
     */
    private static final class SheetLayout extends LinearLayout {
        SheetLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Rewrites the height spec as AT_MOST at the cap, turning even an EXACTLY or
            // UNSPECIFIED parent spec into a limit. With a 2000px screen at density 2 the cap is
            // 2000 - 64 = 1936; a parent offering 2100 or nothing yields AT_MOST 1936, while one
            // offering 1500 yields AT_MOST 1500. Math.max keeps the cap from going negative on
            // very small screens.
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            int maxHeight = Math.max(0, screenHeight - dp(getContext(), 32));
            int replacementHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? maxHeight
                    : Math.min(maxHeight, MeasureSpec.getSize(heightMeasureSpec));
            super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(replacementHeight, MeasureSpec.AT_MOST));
        }
    }

    /**
     * Adapter for the network list. Resource id 0 is passed because getView builds every row
     * itself, and the backing list starts empty and is filled by the caller.
     */
    static final class NetworkAdapter extends ArrayAdapter<String> {
        /**
         * Index of the row drawn as selected; -1 means none.
         */
        private int selected = -1;

        NetworkAdapter(Context context) {
            super(context, 0, new ArrayList<>());
        }

        /**
         * Redraws only when the selection actually changes, so repeated calls with the same
         * position cost nothing.
         */
        void setSelectedPosition(int position) {
            if (selected != position) {
                selected = position;
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            // Reuses a recycled row only if its tag holds a NetworkRow (set in the NetworkRow
            // constructor); any other view is replaced by a new row.
            NetworkRow row = convertView != null && convertView.getTag() instanceof NetworkRow
                    ? (NetworkRow) convertView.getTag()
                    : new NetworkRow(context);
            String item = getItem(position);
            // A network marked as current carries a six-character suffix, which is stripped for
            // display: "Home（当前网络）" shows as "Home" with the subtitle visible.
            boolean current = item != null
                    && item.endsWith("（当前网络）");
            // The last position is always drawn as the manual-add entry whatever its item text, so
            // the caller must append a placeholder item at the end.
            boolean manual = position == getCount() - 1;
            row.name.setText(manual ? "手动添加网络…"
                    : current ? item.substring(0, item.length() - 6) : item);
            row.name.setTextColor(manual || position == selected ? ACTION : INK);
            row.subtitle.setVisibility(current ? View.VISIBLE : View.GONE);
            // INVISIBLE rather than GONE keeps the 24dp check slot reserved, so names ellipsize at
            // the same width on every row.
            row.check.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
            // Built from the displayed name, so the current-network suffix is not read out; the
            // selected row gets an extra marker.
            row.root.setContentDescription(row.name.getText() + (position == selected ? "，已选择" : ""));
            return row.root;
        }
    }

    /**
     * View holder for one list row; the root's tag points back here so getView can reuse it.
     */
    private static final class NetworkRow {
        final FrameLayout root;
        final TextView name;
        final TextView subtitle;
        final ImageView check;

        NetworkRow(Context context) {
            root = new FrameLayout(context);
            root.setTag(this);
            LinearLayout content = new LinearLayout(context);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(dp(context, 16), dp(context, 12),
                    dp(context, 16), dp(context, 12));
            content.setMinimumHeight(dp(context, 56));
            LinearLayout labels = new LinearLayout(context);
            labels.setOrientation(LinearLayout.VERTICAL);
            name = text(context, "", 16, INK, false);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(name, wrap());
            subtitle = text(context, "当前网络", 12, SECONDARY, false);
            add(labels, subtitle, 4);
            content.addView(labels, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            check = new ImageView(context);
            check.setImageDrawable(new Icon(context, Icon.CHECK, 20, ACTION));
            check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams checkParams =
                    new LinearLayout.LayoutParams(dp(context, 24), dp(context, 24));
            checkParams.leftMargin = dp(context, 12);
            content.addView(check, checkParams);
            root.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A 1px divider overlaid on the row's bottom edge inside the FrameLayout, inset 16dp
            // to align with the text.
            View divider = new View(context);
            divider.setBackgroundColor(SEPARATOR);
            FrameLayout.LayoutParams dividerParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            1, Gravity.BOTTOM);
            dividerParams.leftMargin = dp(context, 16);
            dividerParams.rightMargin = dp(context, 16);
            root.addView(divider, dividerParams);
        }
    }

    /**
     * Solid rounded rectangle with its radius converted from dp; shared by backgrounds, the switch
     * parts and the cursor.
     */
    static GradientDrawable rounded(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * Ripple over a rounded fill. The white mask has the same radius, so the ripple is clipped to
     * the rounded shape; only the mask's shape matters, not its colour.
     */
    private static Drawable pressable(Context context, int color, int radiusDp) {
        return new RippleDrawable(
                ColorStateList.valueOf(INTERACTION_HIGHLIGHT),
                rounded(context, color, radiusDp),
                rounded(context, WHITE, radiusDp));
    }

    private static TextView text(Context context, String value, int sp, int color, boolean medium) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(medium ? MEDIUM : BODY);
        // Drops the font's extra top and bottom padding so the dp margins set by add() control the
        // vertical spacing.
        view.setIncludeFontPadding(false);
        return view;
    }

    private static Button button(Context context, String value, int color, int sp) {
        Button view = new Button(context);
        // A generated id lets setLabelFor reference this view.
        view.setId(View.generateViewId());
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(sp);
        view.setTypeface(BODY);
        view.setAllCaps(false);
        // Clears both the TextView and View minimum widths and the default elevation animator and
        // background tint, so the button sizes to its text and the custom backgrounds show
        // uncoloured.
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setStateListAnimator(null);
        view.setBackgroundTintList(null);
        view.setIncludeFontPadding(false);
        return view;
    }

    private static EditText input(Context context, String hint) {
        EditText view = new EditText(context);
        view.setId(View.generateViewId());
        view.setContentDescription(hint);
        view.setHint(hint);
        view.setTextColor(INK);
        view.setHintTextColor(SECONDARY);
        view.setTextSize(16);
        view.setTypeface(BODY);
        view.setSingleLine(true);
        // A null background removes the default underline; callers that want a container set their
        // own background.
        view.setBackground(null);
        view.setHighlightColor(SELECTION_HIGHLIGHT);
        view.setPadding(dp(context, 16), dp(context, 12), dp(context, 8), dp(context, 12));
        view.setMinHeight(dp(context, 56));
        // setTextCursorDrawable exists only from Q, so older versions keep the default cursor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = rounded(context, ACTION, 1);
            cursor.setSize(dp(context, 2), dp(context, 22));
            view.setTextCursorDrawable(cursor);
        }
        return view;
    }

    /**
     * Adds the child full-width with a top margin in dp, which is how the form's vertical rhythm
     * is set.
     */
    private static void add(LinearLayout parent, View child, int topDp) {
        LinearLayout.LayoutParams params = wrap();
        params.topMargin = dp(parent.getContext(), topDp);
        parent.addView(child, params);
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts dp to pixels with rounding: 24dp at density 2.625 gives round(63.0) = 63px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
