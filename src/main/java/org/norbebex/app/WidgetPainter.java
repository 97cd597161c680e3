/*
 * Renders each home-screen widget variant (task list, week planner, single metric, action buttons)
 * into a fresh ARGB bitmap, driven by a JSON payload and a WidgetTheme that supplies colours, text
 * styles, box radii and a skin name. Every entry point allocates the bitmap, paints the skin
 * background with page (or a bordered card in stat), lays out its content from top to bottom or
 * centred, and calls finish last so the phosphor scanlines cover everything beneath them. Shared
 * helpers build text paints, apply case transforms, ellipsize to a width and centre text
 * vertically in a box. Sizes come either from dimension resources, already in pixels, or from dp
 * literals multiplied by the density captured in the constructor. The decoded logo bitmaps live in
 * static fields shared by all painters.
 */
package org.norbebex.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dibuja los widgets a bitmaps: lista, semana, métrica y acciones, con el
 * fondo y los recuadros según la piel del tema.
 */
final class WidgetPainter {

    /**
     * Kept for resource access: logo decoding and typeface resolution both receive this context.
     */
    private final Context c;
    private final WidgetTheme t;
    /**
     * Display density; every literal dp size is multiplied by it, so 12f * dp is 24 pixels on a
     * density-2 screen.
     */
    private final float dp;
    private final Resources res;

    WidgetPainter(Context context, WidgetTheme theme) {
        c = context;
        t = theme;
        res = context.getResources();
        dp = res.getDisplayMetrics().density;
    }

    /**
     * Resources.getDimension already returns pixels for the current density, so results of this
     * helper must not be multiplied by dp again.
     */
    private float dimen(int id) {
        return res.getDimension(id);
    }

    /** Resultado del pintado: bitmap, filas dibujadas y si hubo etiqueta de hoy. */
    static final class Result {
        /**
         * Always a new bitmap owned by the caller; blank guarantees it is at least 1x1.
         */
        Bitmap bitmap;
        /**
         * Number of task rows actually painted, after the six-row cap, the height limit and any
         * non-object entry that stops the loop.
         */
        int rows;
        /**
         * Set only by week, and only when the selected day is today and its caption was drawn.
         */
        boolean label;
    }

    /** Página entera para la lista. */
    Result list(JSONObject data, int width, int height) {
        Result r = new Result();
        r.bitmap = blank(width, height);
        Canvas canvas = new Canvas(r.bitmap);
        RectF full = new RectF(0, 0, width, height);
        // The background goes first so the header, rows and empty box paint over it.
        page(canvas, full);

        float pad = dimen(R.dimen.wg_pad);
        String badge = countText(data);
        float right = width - pad;
        header(canvas, pad, right, pad, data.optString("title", "NorbeBex"), badge);

        // Rows start below the header band plus its gap, the same offset week uses for its day
        // strip.
        float top = pad + dimen(R.dimen.wg_header_h) + dimen(R.dimen.wg_header_gap);
        // The bottom limit is the height minus padding, so rows never enter the bottom padding.
        r.rows = rows(canvas, data.optJSONArray("lines"), pad, right, top, height - pad);

        // Shown when nothing was drawn, which covers a missing "lines" array, an empty one, a
        // first entry that is not an object, or a first row too tall to fit.
        if (r.rows == 0) emptyBox(canvas, pad, right, top, data.optString("empty", ""));
        finish(canvas, full);
        return r;
    }

    /**
     * Returns "" for a missing key or JSON null so header skips the badge; any other value is
     * stringified, so a count of 3 becomes "3".
     */
    private static String countText(JSONObject data) {
        Object count = data.opt("count");
        return count == null || JSONObject.NULL.equals(count) ? "" : String.valueOf(count);
    }

    /**
     * The logo is centred in the header band: with a 40px band and a 24px logo it starts 8px below
     * top.
     */
    private void header(Canvas canvas, float left, float right, float top, String title, String badge) {
        float h = dimen(R.dimen.wg_header_h);
        float logoSize = dimen(R.dimen.wg_logo);
        drawLogo(canvas, left, top + (h - logoSize) / 2f, logoSize);

        float textLeft = left + dimen(R.dimen.wg_logo_space);
        float badgeWidth = 0f;
        // The badge is right-aligned so it ends exactly at right; afterwards badgeWidth also
        // includes a 12dp gap, which shrinks the space left for the title.
        if (!badge.isEmpty()) {
            TextPaint p = paint(t.count);
            String text = transform(badge, t.count);
            badgeWidth = p.measureText(text);
            canvas.drawText(text, right - badgeWidth, baseline(p, top, h), p);
            badgeWidth += 12f * dp;
        }

        TextPaint p = paint(t.title);
        // The title gets whatever lies between the logo space and the badge; if that width is zero
        // or negative, ellipsize yields "" and no title is drawn.
        canvas.drawText(ellipsize(transform(title, t.title), p, right - badgeWidth - textLeft), textLeft, baseline(p, top, h), p);
    }

    /**
     * Draws at most six rows and stops early on the first non-object entry or the first row that
     * would overflow. With top 60, row height 48, gap 8 and bottom 300, row 3 ends at 276 but row
     * 4 would end at 332, so four rows are drawn.
     */
    private int rows(Canvas canvas, JSONArray lines, float left, float right, float top, float bottom) {
        if (lines == null) return 0;
        float h = dimen(R.dimen.wg_row_h);
        float gap = dimen(R.dimen.wg_row_gap);
        int drawn = 0;
        for (int i = 0; i < Math.min(lines.length(), 6); i++) {
            float y = top + i * (h + gap);
            // The half-pixel tolerance still allows a row whose bottom lands within float rounding
            // of the limit.
            if (y + h > bottom + 0.5f) break; // nunca pintar más allá del recuadro del widget
            JSONObject line = lines.optJSONObject(i);
            if (line == null) break;
            row(canvas, line, left, right, y, h);
            drawn++;
        }
        return drawn;
    }

    private void row(Canvas canvas, JSONObject line, float left, float right, float top, float h) {
        WidgetTheme.Box box = t.row;
        RectF rect = new RectF(left, top, right, top + h);
        // The corner radius is capped at half the row height, so a large theme radius gives a pill
        // rather than a distorted shape.
        fill(canvas, rect, Math.min(box.radius * dp, h / 2f), box.bg);

        boolean done = line.optBoolean("done", false);
        // Content starts 12dp inside the row. Done rows place text after the 16dp check plus 12dp
        // (28dp in); other rows after the 4dp bar plus 12dp (16dp in).
        float barLeft = left + 12f * dp;
        float textLeft;
        if (done) {
            // Lo completado lleva un check en lugar de la barra de la asignatura.
            checkCircle(canvas, barLeft, top + h / 2f - 8f * dp, 16f * dp, t.c("primary", Color.BLACK));
            textLeft = barLeft + 16f * dp + 12f * dp;
        } else {
            Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The subject bar uses the line's "c" colour string, with the theme primary passed as
            // the fallback.
            bar.setColor(subjectColor(line.optString("c", "")));
            // The bar is inset 10dp from the row's top and bottom and has 2dp rounded ends.
            canvas.drawRoundRect(new RectF(barLeft, top + 10f * dp, barLeft + 4f * dp, top + h - 10f * dp),
                    2f * dp, 2f * dp, bar);
            textLeft = barLeft + 4f * dp + 12f * dp;
        }

        float chevron = 16f * dp;
        // The chevron's 16dp box sits 12dp in from the right edge, and the text stops another 12dp
        // before it.
        float chevronLeft = right - 12f * dp - chevron;
        chevron(canvas, chevronLeft, top + h / 2f - chevron / 2f, chevron, t.rowSub.color);
        float textRight = chevronLeft - 12f * dp;

        String sub = line.optString("s", "");
        TextPaint title = paint(t.rowTitle);
        if (done) {
            // Safe to mutate because paint returns a new TextPaint on each call; done titles take
            // the subtitle colour plus a strike-through.
            title.setColor(t.rowSub.color);
            title.setStrikeThruText(true);
        }
        float titleH = 20f * dp, subH = 16f * dp;
        // Without a subtitle the 20dp title box is centred in the row (with h = 56dp it starts
        // 18dp down); with one, the title starts 10dp down and the 16dp subtitle box follows
        // directly below it.
        float blockTop = sub.isEmpty() ? top + (h - titleH) / 2f : top + 10f * dp;

        canvas.drawText(ellipsize(transform(line.optString("t", ""), t.rowTitle), title, textRight - textLeft),
                textLeft, baseline(title, blockTop, titleH), title);
        if (!sub.isEmpty()) {
            TextPaint p = paint(t.rowSub);
            canvas.drawText(ellipsize(transform(sub, t.rowSub), p, textRight - textLeft), textLeft,
                    baseline(p, blockTop + titleH, subH), p);
        }
    }

    private void emptyBox(Canvas canvas, float left, float right, float top, String text) {
        // An empty message means no box at all, so an empty payload can leave the area blank.
        if (text.isEmpty()) return;
        float h = 60f * dp;
        fill(canvas, new RectF(left, top, right, top + h), Math.min(t.row.radius * dp, h / 2f), t.row.bg);
        TextPaint p = paint(t.empty);
        // The message is ellipsized to the box width minus 16dp on each side, then centred
        // horizontally.
        String msg = ellipsize(transform(text, t.empty), p, right - left - 32f * dp);
        canvas.drawText(msg, (left + right) / 2f - p.measureText(msg) / 2f, baseline(p, top, h), p);
    }

    /** Semana entera para la planificación. */
    Result week(JSONObject data, int width, int height, String selected, String today) {
        Result r = new Result();
        r.bitmap = blank(width, height);
        Canvas canvas = new Canvas(r.bitmap);
        RectF full = new RectF(0, 0, width, height);
        page(canvas, full);

        float pad = dimen(R.dimen.wg_pad);
        float right = width - pad;
        header(canvas, pad, right, pad, data.optString("title", "NorbeBex"), countText(data));

        JSONArray days = data.optJSONArray("days");
        // At most seven days are read; a null array counts as zero days.
        int count = days == null ? 0 : Math.min(days.length(), 7);
        int selectedIndex = -1, todayIndex = -1;
        // Records which entries match the selected and today ISO strings; if several entries
        // match, the last one wins.
        for (int i = 0; i < count; i++) {
            String iso = days.optJSONObject(i) == null ? "" : days.optJSONObject(i).optString("iso", "");
            if (iso.equals(selected)) selectedIndex = i;
            if (iso.equals(today)) todayIndex = i;
        }
        // Falls back from the requested day to today, then to the first entry, so selectedIndex is
        // never negative afterwards.
        if (selectedIndex < 0) selectedIndex = todayIndex >= 0 ? todayIndex : 0;

        float top = pad + dimen(R.dimen.wg_header_h) + dimen(R.dimen.wg_header_gap);
        float h = dimen(R.dimen.wg_day_h);
        float gap = 4f * dp;
        // Seven equal cells separated by six gaps fill the inner width: 360px wide with 16px
        // padding and 8px gaps gives (360 - 32 - 48) / 7 = 40px per cell.
        float cell = (width - 2 * pad - 6 * gap) / 7f;
        for (int i = 0; i < count; i++) {
            JSONObject day = days.optJSONObject(i);
            // A non-object entry leaves an empty slot, and later days keep their positions by
            // index.
            if (day == null) continue;
            float x = pad + i * (cell + gap);
            dayPill(canvas, day, new RectF(x, top, x + cell, top + h),
                    i == selectedIndex, i == todayIndex, todayIndex >= 0 && i < todayIndex);
        }

        float y = top + h + dimen(R.dimen.wg_header_gap);
        // The count check guards the case where days is null; the entry may still be null when it
        // is not an object, and then no label is drawn and rows receives no tasks.
        JSONObject selectedDay = count > 0 ? days.optJSONObject(selectedIndex) : null;
        if (selectedDay != null && selectedIndex == todayIndex) {
            // La etiqueta de hoy solo tiene sentido cuando el día mostrado ES hoy.
            TextPaint p = paint(t.todayLabel);
            canvas.drawText(transform(selectedDay.optString("caption", ""), t.todayLabel),
                    pad + 4f * dp, baseline(p, y, 16f * dp), p);
            // Tasks then start below the 16dp caption line plus one row gap.
            y += 16f * dp + dimen(R.dimen.wg_row_gap);
            r.label = true;
        }
        r.rows = rows(canvas, selectedDay == null ? null : selectedDay.optJSONArray("tasks"), pad, right, y,
                height - pad);
        // The empty box sits where the tasks would have started, which is below the caption when
        // one was drawn.
        if (r.rows == 0) emptyBox(canvas, pad, right, y, data.optString("empty", ""));
        finish(canvas, full);
        return r;
    }

    /**
     * Past, unselected days are drawn into an offscreen layer that is composited at alpha 153 and
     * padded 2dp around the pill so edges are not clipped. All other days use a plain save, so the
     * single restoreToCount at the end works for both paths. Inside, the pill stacks the day
     * label, the number and a row of dots from top to bottom.
     */
    private void dayPill(Canvas canvas, JSONObject day, RectF rect, boolean selected,
                         boolean today, boolean past) {
        // Los días pasados (no seleccionados) se pintan en una capa atenuada.
        int restore = (past && !selected)
                ? canvas.saveLayerAlpha(rect.left - 2f * dp, rect.top - 2f * dp,
                        rect.right + 2f * dp, rect.bottom + 2f * dp, 153)
                : canvas.save();
        // Selected days use primary, today uses primaryCont at 60% of its alpha, and other days
        // use the row background.
        int fill = selected ? t.c("primary", Color.BLACK)
                : today ? withAlpha(t.c("primaryCont", Color.LTGRAY), 0.6f) : t.row.bg;
        fill(canvas, rect, Math.min(t.row.radius * dp, rect.width() / 2f), fill);

        int onSelected = t.c("onPrimary", Color.WHITE);
        float y = rect.top + 8f * dp;
        TextPaint label = paint(t.dayLabel);
        if (selected) label.setColor(onSelected);
        String name = transform(day.optString("label", ""), t.dayLabel);
        canvas.drawText(name, rect.centerX() - label.measureText(name) / 2f, baseline(label, y, 15f * dp), label);
        y += 15f * dp + 4f * dp;

        TextPaint num = paint(t.dayNum);
        // The number colour follows the same order as the fill: on-primary when selected, then
        // onPrimaryCont for today (defaulting to the normal number colour), then the normal
        // colour.
        num.setColor(selected ? onSelected : today ? t.c("onPrimaryCont", t.dayNum.color) : t.dayNum.color);
        String number = day.optString("num", "");
        canvas.drawText(number, rect.centerX() - num.measureText(number) / 2f, baseline(num, y, 16f * dp), num);
        y += 16f * dp + 4f * dp;

        JSONArray dots = day.optJSONArray("dots");
        // At most three dots are drawn; extra is true when the array has more than three entries.
        int shown = dots == null ? 0 : Math.min(dots.length(), 3);
        boolean extra = dots != null && dots.length() > 3;
        float d = 6f * dp, gapDots = 2f * dp;
        TextPaint plus = null;
        float plusWidth = 0f;
        if (extra) {
            plus = paint(t.dayNum);
            plus.setTextSize(9f * dp);
            plus.setColor(selected ? onSelected : t.dayNum.color);
            plusWidth = gapDots + plus.measureText("+");
        }
        // The whole dot row, including the optional "+", is centred: three dots at 6px with 2px
        // gaps span 22px before the plus width is added.
        float rowWidth = shown * d + Math.max(0, shown - 1) * gapDots + plusWidth;
        float dotLeft = rect.centerX() - rowWidth / 2f;
        Paint fillDot = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint ringDot = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringDot.setStyle(Paint.Style.STROKE);
        ringDot.setStrokeWidth(1f * dp);
        // The ring colour is fixed to on-primary at 60% alpha, but rings are drawn only on the
        // selected pill.
        ringDot.setColor(withAlpha(onSelected, 0.6f));
        for (int i = 0; i < shown; i++) {
            fillDot.setColor(subjectColor(dots.optString(i)));
            float cx = dotLeft + d / 2f, cy = y + d / 2f;
            canvas.drawCircle(cx, cy, d / 2f, fillDot);
            if (selected) canvas.drawCircle(cx, cy, d / 2f + 0.5f * dp, ringDot);
            // Advances one dot plus one gap, so after the loop dotLeft is where the "+" goes.
            dotLeft += d + gapDots;
        }
        if (plus != null) {
            // Más de tres puntos: el resto se indica con "+".
            canvas.drawText("+", dotLeft, baseline(plus, y - 2f * dp, d + 4f * dp), plus);
        }
        // Undoes either the layer or the plain save from the top of this method, compositing the
        // faded layer if one was made.
        canvas.restoreToCount(restore);
    }

    /** Una sola métrica. */
    Result stat(JSONObject data, int width, int height) {
        Result r = new Result();
        r.bitmap = blank(width, height);
        Canvas canvas = new Canvas(r.bitmap);
        RectF full = new RectF(0, 0, width, height);
        // Unlike the other entry points, this one paints a bordered card rather than the skin
        // background.
        card(canvas, full);

        // A fixed 14dp padding is used here rather than the wg_pad dimension.
        float pad = 14f * dp;
        float logoSize = dimen(R.dimen.wg_logo);
        float right = width - pad;
        drawLogo(canvas, right - logoSize, pad, logoSize);

        TextPaint label = paint(t.label);
        // The title runs from the left padding to 10dp before the top-right logo and is centred
        // vertically on the logo's height.
        canvas.drawText(ellipsize(transform(data.optString("title", ""), t.label), label,
                right - logoSize - 10f * dp - pad), pad, baseline(label, pad, logoSize), label);

        float bottom = height - pad;
        int progress = data.optInt("progress", -1);
        // optInt returns -1 when the key is missing or not numeric, so either case skips the bar;
        // values above 100 are clamped to a full bar.
        if (data.has("progress") && progress >= 0) {
            float h = 6f * dp;
            RectF track = new RectF(pad, bottom - h, right, bottom);
            fill(canvas, track, h / 2f, t.c("cont", Color.LTGRAY));
            float w = track.width() * Math.min(100, progress) / 100f;
            // The filled part is at least as wide as the bar is tall, so its rounded ends fit: 1%
            // of a 300px track is 3px but is drawn 6dp wide.
            if (w > 0) fill(canvas, new RectF(track.left, track.top, track.left + Math.max(h, w), track.bottom),
                    h / 2f, t.c("primary", Color.BLACK));
            // The caption and value are stacked upward from the bottom, so each drawn element
            // moves the bottom edge up.
            bottom -= h + 10f * dp;
        }
        String caption = data.optString("caption", "");
        if (!caption.isEmpty()) {
            TextPaint p = paint(t.caption);
            canvas.drawText(ellipsize(transform(caption, t.caption), p, right - pad), pad,
                    baseline(p, bottom - 16f * dp, 16f * dp), p);
            bottom -= 16f * dp + 2f * dp;
        }

        TextPaint value = paint(t.value);
        String headline = transform(data.optString("value", "—"), t.value);
        float maxWidth = right - pad, min = 16f * dp;
        // Shrinks the value 1dp at a time until it fits or reaches 16dp; any text still too wide
        // is then ellipsized.
        while (value.measureText(headline) > maxWidth && value.getTextSize() > min) {
            value.setTextSize(value.getTextSize() - dp);
        }
        // El valor se apoya sobre lo de abajo, sin subir por encima del logo.
        float valueHeight = Math.max(value.getTextSize() * 1.1f, 20f * dp);
        // When the stack below would push the value up into the logo, minTop wins, even though the
        // value may then overlap the caption.
        float minTop = pad + logoSize + 4f * dp, maxTop = bottom - valueHeight;
        canvas.drawText(ellipsize(headline, value, maxWidth), pad, baseline(value, Math.max(minTop, maxTop), valueHeight), value);
        finish(canvas, full);
        return r;
    }

    /**
     * Always draws exactly three buttons beside the logo. Each label comes from the entry at the
     * same index in "actions" and falls back to the built-in default when that entry or its
     * "label" is missing.
     */
    Result actions(JSONObject data, int width, int height) {
        Result r = new Result();
        r.bitmap = blank(width, height);
        Canvas canvas = new Canvas(r.bitmap);
        RectF full = new RectF(0, 0, width, height);
        page(canvas, full);

        float pad = dimen(R.dimen.wg_pad);
        float logoSize = dimen(R.dimen.wg_logo);
        float center = height / 2f;
        drawLogo(canvas, pad, center - logoSize / 2f, logoSize);

        JSONArray items = data.optJSONArray("actions");
        String[] labels = {"IA", "Agenda", "Tareas"};
        float gap = dimen(R.dimen.wg_btn_gap);
        float left0 = pad + dimen(R.dimen.wg_logo_space);
        // Three buttons and two gaps share the width after the logo area: with width 360, pad 16,
        // left0 56 and gap 8, each button is (360 - 16 - 56 - 16) / 3 ≈ 90.7px.
        float buttonWidth = (width - pad - left0 - 2 * gap) / 3f;
        // The theme's button height is capped so the button stays within the vertical padding.
        float buttonHeight = Math.min(t.btn.height * dp, height - 2 * pad);
        for (int i = 0; i < labels.length; i++) {
            JSONObject item = items == null ? null : items.optJSONObject(i);
            String label = item == null ? labels[i] : item.optString("label", labels[i]);
            float x = left0 + i * (buttonWidth + gap);
            button(canvas, new RectF(x, center - buttonHeight / 2f, x + buttonWidth, center + buttonHeight / 2f), label);
        }
        finish(canvas, full);
        return r;
    }

    private void button(Canvas canvas, RectF rect, String label) {
        float radius = Math.min(t.btn.radius * dp, rect.height() / 2f);
        fill(canvas, rect, radius, t.btn.bg);
        // The glass skin adds a top highlight that fades out by 55% of the height, followed by the
        // rim strokes.
        if ("glass".equals(t.skin)) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                    new int[] {0x59FFFFFF, 0x00FFFFFF, 0x00FFFFFF},
                    new float[] {0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, radius, radius, paint);
            rim(canvas, rect, radius, 0x8CFFFFFF, 0xE6FFFFFF);
        } else if ("bubble".equals(t.skin)) {
            // Bubble: the save and clip confine the shading to the button shape, and the shape
            // minus a copy shifted up 3dp leaves a band along the bottom edge, which is shaded.
            int state = canvas.save();
            Path clip = new Path();
            clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            canvas.clipPath(clip);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0x2E000000);
            Path shifted = new Path();
            shifted.addRoundRect(new RectF(rect.left, rect.top - 3f * dp,
                    rect.right, rect.bottom - 3f * dp), radius, radius, Path.Direction.CW);
            Path crescent = new Path();
            crescent.addRect(rect, Path.Direction.CW);
            crescent.op(shifted, Path.Op.DIFFERENCE);
            canvas.drawPath(crescent, paint);
            canvas.restoreToCount(state);
        }
        TextPaint text = paint(t.button);
        // The label keeps 8dp clear on each side and is centred both ways.
        String value = ellipsize(transform(label, t.button), text, rect.width() - 16f * dp);
        canvas.drawText(value, rect.centerX() - text.measureText(value) / 2f,
                baseline(text, rect.top, rect.height()), text);
    }

    /**
     * Uses the card radius, capped at half the shorter side, so page, card and finish all clip to
     * the same outline.
     */
    private float cornerRadius(RectF rect) {
        return Math.min(t.card.radius * dp, Math.min(rect.width(), rect.height()) / 2f);
    }

    /**
     * Fondo a sangre dentro del recuadro redondeado del widget: relleno de
     * color y el dibujo propio de cada piel.
     */
    private void page(Canvas canvas, RectF rect) {
        // The save and clip keep every skin drawing inside the rounded widget outline; drawColor
        // then fills only that shape, and the restore at the end pairs with this save.
        float r = cornerRadius(rect);
        Path clip = new Path();
        clip.addRoundRect(rect, r, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        canvas.drawColor(t.c("bg", Color.WHITE));
        float w = rect.width(), h = rect.height();
        // t.skin must be non-null here, because a switch on a null String throws
        // NullPointerException; unknown skins leave only the base colour.
        switch (t.skin) {
            case "frosted": {
                float[] alphas = t.dark
                        ? new float[] {0.22f, 0.24f, 0.26f, 0.34f}
                        : new float[] {0.20f, 0.22f, 0.24f, 0.28f};
                // Theme colours missing from the map default to 0, which has zero alpha, so radial
                // skips those blobs.
                radial(canvas, rect, 1.00f, t.dark ? 0.98f : 0.96f, 0.56f, 0.34f, withAlpha(t.c("primary", 0), alphas[0]), 0.70f);
                radial(canvas, rect, 0.00f, t.dark ? 0.72f : 0.70f, 0.60f, 0.38f, withAlpha(t.c("secondary", 0), alphas[1]), 0.72f);
                radial(canvas, rect, 1.00f, 0.14f, 0.50f, 0.36f, withAlpha(t.c("tertiary", 0), alphas[2]), 0.70f);
                radial(canvas, rect, 0.08f, 0.00f, 0.60f, 0.40f, withAlpha(t.c("primary", 0), alphas[3]), 0.70f);
                break;
            }
            // Dark glass breaks out after its three lights, while light glass falls through to the
            // gradient and five blobs below.
            case "glass":
                if (t.dark) {
                    // Negro con tres luces de color.
                    canvas.drawColor(Color.BLACK);
                    radial(canvas, rect, 0.5f, 1.04f, 0.4f, 0.2f, Color.argb(56, 110, 70, 220), 0.72f);  // violeta abajo
                    radial(canvas, rect, 0.96f, 0.14f, 0.34f, 0.2f, Color.argb(51, 190, 50, 170), 0.72f); // magenta arriba derecha
                    radial(canvas, rect, 0.10f, 0.00f, 0.38f, 0.22f, Color.argb(82, 40, 90, 230), 0.72f); // azul arriba izquierda
                    break;
                }
                // Claro: degradado vertical y cinco manchas de color.
                Paint vertical = new Paint();
                vertical.setShader(new LinearGradient(0, 0, 0, h, 0xFFEEF1FB, 0xFFE9ECF6, Shader.TileMode.CLAMP));
                canvas.drawRect(rect, vertical);
                radial(canvas, rect, 0.40f, 1.00f, 0.50f, 0.26f, Color.argb(128, 160, 120, 255), 0.72f);
                radial(canvas, rect, 0.88f, 0.78f, 0.40f, 0.28f, Color.argb(128, 255, 190, 110), 0.72f);
                radial(canvas, rect, 0.20f, 0.62f, 0.46f, 0.30f, Color.argb(140, 120, 230, 205), 0.72f);
                radial(canvas, rect, 0.92f, 0.22f, 0.40f, 0.30f, Color.argb(153, 255, 130, 195), 0.72f);
                radial(canvas, rect, 0.12f, 0.06f, 0.42f, 0.32f, Color.argb(191, 90, 150, 255), 0.72f);
                break;
            case "bubble":
                // Circle radii are fixed in dp, while centres are fractions of the widget size, so
                // on small widgets the circles extend past the clip.
                circle(canvas, w * 0.70f, h * 0.90f, 110f * dp, withAlpha(t.c("secondaryCont", 0), 0.45f));
                circle(canvas, w * 0.92f, h * 0.30f, 60f * dp, withAlpha(t.c("tertiaryCont", 0), 0.55f));
                circle(canvas, w * 0.15f, h * 0.10f, 90f * dp, withAlpha(t.c("primaryCont", 0), 0.7f));
                break;
            case "cherry": {
                int petal = t.c("petal", 0);
                int petal2 = t.c("petal2", 0);
                radial(canvas, rect, 0.5f, -0.05f, 0.9f, 0.40f, petal2, 0.7f);
                // The petal pattern repeats every 420dp in both directions, with five petals at
                // fixed fractions of each tile.
                float tile = 420f * dp;
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                for (float y0 = 0; y0 < h; y0 += tile) {
                    for (float x0 = 0; x0 < w; x0 += tile) {
                        petal(canvas, p, x0 + tile * 0.20f, y0 + tile * 0.80f, 11f, 7f, petal);
                        petal(canvas, p, x0 + tile * 0.88f, y0 + tile * 0.64f, 13f, 8f, petal2);
                        petal(canvas, p, x0 + tile * 0.40f, y0 + tile * 0.42f, 9f, 6f, petal);
                        petal(canvas, p, x0 + tile * 0.78f, y0 + tile * 0.18f, 15f, 9f, petal2);
                        petal(canvas, p, x0 + tile * 0.12f, y0 + tile * 0.08f, 12f, 7f, petal);
                    }
                }
                break;
            }
            case "ocean":
                radial(canvas, rect, 0.5f, -0.15f, 0.9f, 0.40f, withAlpha(t.c("primaryCont", 0), 0.55f), 0.7f);
                radial(canvas, rect, 0.5f, 1.15f, 1.1f, 0.50f, withAlpha(t.c("secondaryCont", 0), 0.7f), 0.7f);
                break;
            case "sand":
                radial(canvas, rect, 0.5f, 1.2f, 1.2f, 0.55f, withAlpha(t.c("secondaryCont", 0), 0.65f), 0.7f);
                break;
            case "forest": {
                // Dos hileras de pinos al pie y bruma arriba.
                int mist = t.c("mist", 0);
                // The back row has shorter, denser trees shifted by 15dp; the front row is taller
                // and starts at 0, and the mist glow is drawn over both.
                pines(canvas, w, h, 30f * dp, 44f * dp, 15f * dp, mist);
                pines(canvas, w, h, 44f * dp, 64f * dp, 0f, mist);
                radial(canvas, rect, 0.5f, -0.1f, 1.2f, 0.45f, mist, 0.7f);
                break;
            }
            case "lavender":
            case "sky":
            case "paper":
                Paint line = new Paint();
                line.setColor(t.c("paperRule", 0x17466496));
                // A 1dp rule every 32dp, the first at 31dp, repeated down to the bottom.
                for (float y = 31f * dp; y < h; y += 32f * dp) {
                    canvas.drawRect(0, y, w, y + 1f * dp, line);
                }
                break;
            case "dot": {
                // Rejilla de puntos cada 14dp.
                Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
                dot.setColor(t.c("dotGrid", 0x21000000));
                float step = 14f * dp;
                // Dots start half a step in from the top-left, so the grid is inset equally from
                // those edges.
                for (float y = step / 2f; y < h; y += step) {
                    for (float x = step / 2f; x < w; x += step) {
                        canvas.drawCircle(x, y, 1.1f * dp, dot);
                    }
                }
                break;
            }
            default:
                break;
        }
        canvas.restore();
    }

    /** Recuadro con borde opcional y, en la piel de vidrio, ribete. */
    private void card(Canvas canvas, RectF rect) {
        float radius = cornerRadius(rect);
        // The fill uses the same capped radius as the clip paths elsewhere, so outlines match.
        fill(canvas, rect, radius, t.card.bg);
        if (t.card.borderWidth > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            float width = t.card.borderWidth * dp;
            paint.setStrokeWidth(width);
            paint.setColor(t.card.borderColor);
            // The stroke is inset by half its width so it lies fully inside the rect, and the
            // radius shrinks by the same amount to stay concentric with the fill.
            float inset = width / 2f;
            canvas.drawRoundRect(new RectF(rect.left + inset, rect.top + inset,
                            rect.right - inset, rect.bottom - inset),
                    radius - inset, radius - inset, paint);
        }
        if ("glass".equals(t.skin)) rim(canvas, rect, radius, t.c("glassEdge", 0xB3FFFFFF), t.c("glassHi", 0xF2FFFFFF));
    }

    /** Dos trazos finos: el contorno y un brillo en degradado desde la esquina superior izquierda. */
    private void rim(Canvas canvas, RectF rect, float radius, int outer, int inner) {
        // The outer 0.5dp stroke is inset 0.25dp so it sits wholly inside the edge. The inner
        // 1.2dp stroke, 1dp in, fades from inner to the same RGB at zero alpha along a line from
        // the top-left corner to half the width and 60% of the height, so the highlight shows only
        // near that corner.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(0.5f * dp);
        p.setColor(outer);
        canvas.drawRoundRect(new RectF(rect.left + 0.25f * dp, rect.top + 0.25f * dp,
                rect.right - 0.25f * dp, rect.bottom - 0.25f * dp), radius, radius, p);
        Paint q = new Paint(Paint.ANTI_ALIAS_FLAG);
        q.setStyle(Paint.Style.STROKE);
        q.setStrokeWidth(1.2f * dp);
        q.setShader(new LinearGradient(rect.left, rect.top, rect.left + rect.width() * 0.5f,
                rect.top + rect.height() * 0.6f, inner, inner & 0xFFFFFF, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(rect.left + 1f * dp, rect.top + 1f * dp,
                rect.right - 1f * dp, rect.bottom - 1f * dp),
                radius - 1f * dp, radius - 1f * dp, q);
    }

    /** Líneas de barrido encima de todo (fondo y recuadro) para la piel phosphor. */
    private void finish(Canvas canvas, RectF rect) {
        // A no-op for every skin except phosphor; it must run after all other drawing for the
        // lines to overlay the content.
        if (!"phosphor".equals(t.skin)) return;
        float radius = cornerRadius(rect);
        Path clip = new Path();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        Paint line = new Paint();
        line.setColor(Color.argb(19, 0, 0, 0));
        // Draws a 1dp line every 3dp, covering the full height inside the rounded clip.
        for (float y = 0; y < rect.height(); y += dp * 3f) {
            canvas.drawRect(0, y, rect.width(), y + dp, line);
        }
        canvas.restore();
    }

    /** Mancha elíptica con degradado radial, posicionada en fracciones del recuadro. */
    private static void radial(Canvas canvas, RectF rect, float fx, float fy,
                               float rw, float rh, int color, float stop) {
        // Transparent colours and non-positive radii are skipped, so callers can pass a missing
        // theme colour or a zero-sized rect.
        if (Color.alpha(color) == 0) return;
        float cx = rect.left + fx * rect.width();
        float cy = rect.top + fy * rect.height();
        float radiusX = rw * rect.width(), radiusY = rh * rect.height();
        if (radiusX <= 0 || radiusY <= 0) return;
        // The gradient runs from the full colour at the centre to the same RGB at zero alpha at
        // stop, and CLAMP keeps it transparent beyond the radius.
        RadialGradient gradient = new RadialGradient(cx, cy, radiusX,
                new int[] {color, color & 0xFFFFFF, color & 0xFFFFFF},
                new float[] {0f, stop, 1f}, Shader.TileMode.CLAMP);
        Matrix ellipse = new Matrix();
        // The gradient is circular with radiusX, and scaling y around the centre flattens it into
        // an ellipse: on a 400x200 rect with rw 0.5 and rh 0.25, radiusX is 200, radiusY is 50 and
        // the y scale is 0.25.
        ellipse.setScale(1f, radiusY / radiusX, cx, cy);
        gradient.setLocalMatrix(ellipse);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(gradient);
        // Filling the whole rect is enough because the shader is transparent outside the ellipse.
        canvas.drawRect(rect, paint);
    }

    private static void circle(Canvas canvas, float cx, float cy, float radius, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * rx and ry are in dp and are scaled here, while cx and cy are already in pixels; the shared
     * paint only has its colour changed.
     */
    private void petal(Canvas canvas, Paint paint, float cx, float cy, float rx, float ry, int color) {
        paint.setColor(color);
        canvas.drawOval(new RectF(cx - rx * dp, cy - ry * dp, cx + rx * dp, cy + ry * dp), paint);
    }

    /** Hilera de pinos triangulares apoyados en el borde inferior. */
    private static void pines(Canvas canvas, float w, float h, float period,
                              float copaH, float offset, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Half the base width is tan(25°) times the height, making a 50° apex: a 44dp tree is
        // about 20.5dp wide on each side, wider than a 30dp or 44dp period.
        float ancho = (float) Math.tan(Math.toRadians(25)) * copaH;
        float top = h - copaH;
        // Starting one period before offset lets a partly visible tree fill the left edge.
        for (float x0 = offset - period; x0 < w; x0 += period) {
            canvas.save();
            // Clipping each tree to its own period slot cuts off the overhanging sides, so
            // neighbouring trees do not overlap.
            canvas.clipRect(x0, top, x0 + period, h);
            Path p = new Path();
            float cx = x0 + period / 2f;
            p.moveTo(cx, top);
            p.lineTo(cx + ancho, h);
            p.lineTo(cx - ancho, h);
            p.close();
            canvas.drawPath(p, paint);
            canvas.restore();
        }
    }

    /**
     * Creates a new paint per call, so fills never share state.
     */
    private static void fill(Canvas canvas, RectF rect, float radius, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    private void drawLogo(Canvas canvas, float x, float y, float size) {
        // Decoding is delegated to the static cache; if the resource cannot be decoded, no logo is
        // drawn.
        Bitmap logoBitmap = logo(c, t.dark);
        if (logoBitmap == null) return;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // A null source rect draws the whole bitmap scaled into a size x size square, with
        // filtering for smoother scaling.
        canvas.drawBitmap(logoBitmap, null, new RectF(x, y, x + size, y + size), p);
    }

    /**
     * One cached bitmap per variant, shared by all painters and read or written only inside the
     * synchronized logo method.
     */
    private static Bitmap logo;
    private static Bitmap logoDark;

    /**
     * Synchronized on the class so concurrent callers see a consistent cache; a failed decode
     * caches nothing, so the next call tries again.
     */
    static synchronized Bitmap logo(Context context, boolean dark) {
        Bitmap cached = dark ? logoDark : logo;
        if (cached != null) return cached;
        // hasMipMap escala el logo grande en vez de muestrearlo ralo.
        Bitmap decoded = BitmapFactory.decodeResource(context.getResources(),
                dark ? R.drawable.cg_logo_dark : R.drawable.cg_logo);
        if (decoded == null) return null;
        decoded.setHasMipMap(true);
        if (dark) logoDark = decoded; else logo = decoded;
        return decoded;
    }

    private void chevron(Canvas canvas, float x, float y, float size, int color) {
        // Chevron trazado sobre una rejilla de 24 unidades.
        float k = size / 24f;
        // A 2-unit stroke on the 24-unit grid, so at 16dp the line is about 1.3dp thick.
        Paint p = stroke(color, 2f * k);
        Path path = new Path();
        path.moveTo(x + 9f * k, y + 18f * k);
        path.lineTo(x + 15f * k, y + 12f * k);
        path.lineTo(x + 9f * k, y + 6f * k);
        canvas.drawPath(path, p);
    }

    private void checkCircle(Canvas canvas, float x, float y, float size, int color) {
        // Same 24-unit grid as the chevron: a radius-10 circle centred at (12, 12) with a check
        // mark through it.
        float k = size / 24f;
        Paint p = stroke(color, 2f * k);
        canvas.drawCircle(x + 12f * k, y + 12f * k, 10f * k, p);
        Path path = new Path();
        path.moveTo(x + 9f * k, y + 12f * k);
        path.lineTo(x + 11f * k, y + 14f * k);
        path.lineTo(x + 15f * k, y + 10f * k);
        canvas.drawPath(path, p);
    }

    /**
     * Round caps and joins soften the ends and corner of the chevron and check mark.
     */
    private static Paint stroke(int color, float width) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
        return p;
    }

    private int subjectColor(String hex) {
        // The theme primary, or gray when the theme has none, is the colour used when the hex
        // string gives no colour.
        return WidgetTheme.color(hex, t.c("primary", Color.GRAY));
    }

    /**
     * Each call returns a new paint, so callers can change colour, size or strike-through without
     * affecting other text. Day numbers, matched by reference to t.dayNum, get tabular figures so
     * digits share one width. A glow is applied only when both its alpha and blur are positive,
     * with half the blur used as the shadow radius.
     */
    private TextPaint paint(WidgetTheme.Text text) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        paint.setTypeface(WidgetFonts.resolve(c, text.families, text.weight, text.italic));
        paint.setTextSize(text.size * dp);
        paint.setLetterSpacing(text.tracking);
        paint.setColor(text.color);
        if (text == t.dayNum) paint.setFontFeatureSettings("'tnum'");
        if (Color.alpha(text.glow) > 0 && text.glowBlur > 0) {
            paint.setShadowLayer(text.glowBlur * dp / 2f, 0, 0, text.glow);
        }
        return paint;
    }

    private String transform(String value, WidgetTheme.Text text) {
        // The theme language picks the case-mapping locale, which matters for locale-specific
        // letters; any other transform value returns the text unchanged.
        Locale locale = Locale.forLanguageTag(t.lang);
        if ("uppercase".equals(text.transform)) return value.toUpperCase(locale);
        if ("lowercase".equals(text.transform)) return value.toLowerCase(locale);
        return value;
    }

    private static String ellipsize(String text, TextPaint paint, float width) {
        // A zero or negative width returns "" directly instead of asking TextUtils to fit text
        // into no space.
        if (width <= 0) return "";
        return TextUtils.ellipsize(text, paint, width, TextUtils.TruncateAt.END).toString();
    }

    /** Línea base que centra la caja ascent–descent del texto en [top, top + height]. */
    private static float baseline(Paint paint, float top, float height) {
        // With ascent -20 and descent 5 in a box of top 0 and height 40, the text spans 25, so the
        // baseline is 0 + 7.5 + 20 = 27.5.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float visual = metrics.descent - metrics.ascent;
        return top + (height - visual) / 2f - metrics.ascent;
    }

    private static Bitmap blank(int width, int height) {
        // Each side is raised to at least 1 because Bitmap.createBitmap rejects zero or negative
        // sizes.
        return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
    }

    private static int withAlpha(int color, float factor) {
        // Scales the existing alpha rather than replacing it: alpha 255 with factor 0.6 becomes
        // 153, and a colour with zero alpha stays transparent.
        return Color.argb(Math.round(Color.alpha(color) * factor),
                Color.red(color), Color.green(color), Color.blue(color));
    }
}
