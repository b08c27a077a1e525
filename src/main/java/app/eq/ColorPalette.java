/*
 * Reads fourteen colours from resources once, at construction, into final fields so drawing code
 * can use them without repeated lookups. The values follow the given context's configuration at
 * that moment; a later configuration change isn't reflected until a new palette is built.
 */
package app.eq;

import android.content.Context;

import cn.lanvinor.android.R;

public final class ColorPalette {

    public final int floatSurfaceColor;
    public final int subtleLineColor;
    public final int ballSurfaceColor;
    public final int inputSurfaceColor;
    public final int accentCyanDeepColor;
    public final int stopSurfaceColor;
    public final int pillLineColor;
    public final int primaryTextColor;
    public final int softTextColor;
    public final int mutedTextColor;
    public final int accentCyanColor;
    public final int accentMintColor;
    public final int onAccentTextColor;
    public final int pillSurfaceColor;

    /**
     * Context.getColor needs API level 23 or later, and a missing resource id throws
     * Resources.NotFoundException.
     */
    public ColorPalette(Context context) {
        floatSurfaceColor = context.getColor(R.color.surface_float);
        subtleLineColor = context.getColor(R.color.line_subtle);
        ballSurfaceColor = context.getColor(R.color.surface_ball);
        inputSurfaceColor = context.getColor(R.color.surface_input);
        accentCyanDeepColor = context.getColor(R.color.accent_cyan_deep);
        stopSurfaceColor = context.getColor(R.color.surface_stop);
        pillLineColor = context.getColor(R.color.line_pill);
        primaryTextColor = context.getColor(R.color.text_primary);
        softTextColor = context.getColor(R.color.text_soft);
        mutedTextColor = context.getColor(R.color.text_muted);
        accentCyanColor = context.getColor(R.color.accent_cyan);
        accentMintColor = context.getColor(R.color.accent_mint);
        onAccentTextColor = context.getColor(R.color.text_on_accent);
        pillSurfaceColor = context.getColor(R.color.surface_pill);
    }
}
