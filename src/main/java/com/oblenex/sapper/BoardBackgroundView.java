/*
 * Paints the board background. On the first draw it builds a bitmap of the given width and height,
 * fills it with the closed-cell colour and outlines a square grid of cellSize cells. Each later
 * onDraw copies that same bitmap onto the view. The constructor resolves every colour from
 * resources up front, and getBitmap keeps the bitmap and a canvas on it in fields so later draws
 * reuse them; if the bitmap cannot be allocated, onDraw falls back to a plain fill.
 */
package com.oblenex.sapper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

public final class BoardBackgroundView extends View {
    boolean drawn = false;
    int borderColor;
    int fillColor;
    Canvas canvas;
    private int backgroundColor;
    private int gridColor;
    private Context context;
    private Bitmap bitmap;
    private int bitmapWidth;
    private int bitmapHeight;
    int cellSize;
    int cellTop;
    int cellRight;
    int cellLeft;
    int cellBottom;
    int closeColor;
    int closeBorderColor;
    int mineColor;
    int mineBorderColor;
    int openColor;
    int openBorderColor;
    int checkedColor;
    int checkedBorderColor;
    int boomColor;
    int boomBorderColor;

    public BoardBackgroundView(Context context, int width, int height, int cellSize) {
        super(context);
        this.context = context;
        bitmap = null;
        bitmapWidth = width;
        bitmapHeight = height;
        // The background and grid use the same closed-cell colour pair that is also stored in
        // closeColor and closeBorderColor.
        backgroundColor = resolveColor(R.color.cell_close);
        gridColor = resolveColor(R.color.cell_close_border);
        this.cellSize = cellSize;
        closeColor = resolveColor(R.color.cell_close);
        closeBorderColor = resolveColor(R.color.cell_close_border);
        openColor = resolveColor(R.color.cell_open);
        openBorderColor = resolveColor(R.color.cell_open_border);
        checkedColor = resolveColor(R.color.cell_checked);
        checkedBorderColor = resolveColor(R.color.cell_checked_border);
        mineColor = resolveColor(R.color.cell_mine);
        mineBorderColor = resolveColor(R.color.cell_mine_border);
        boomColor = resolveColor(R.color.cell_boom);
        boomBorderColor = resolveColor(R.color.cell_boom_border);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.M)
    private int resolveColor(int colorResource) {
        // Context.getColor exists only from API 23; older releases go through the deprecated
        // Resources.getColor, which ignores the theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorResource);
        }
        else {
            return context.getResources().getColor(colorResource);
        }
    }

    // фон поля с сеткой ячеек, создаётся один раз
    private Bitmap getBitmap() {
        try {
            if (bitmap == null) {
                // ARGB_8888 takes 4 bytes per pixel, so a 1080 by 1920 board needs 8294400 bytes,
                // which is why the allocation is guarded.
                bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(bitmap);
                canvas.drawColor(backgroundColor);
                Paint gridPaint = new Paint();
                gridPaint.setStyle(Paint.Style.STROKE);
                gridPaint.setStrokeWidth(1);
                gridPaint.setColor(gridColor);
                // Cells start at every multiple of cellSize, and each outline spans cellSize - 1
                // so neighbouring squares do not share an edge; with cellSize 40 the squares cover
                // 0 to 39, 40 to 79 and so on, and the bitmap clips a partial cell at the right or
                // bottom. cellSize must be positive, since a step of zero would never advance the
                // loop.
                for (int x = 0; x < bitmapWidth; x += cellSize) {
                    for (int y = 0; y < bitmapHeight; y += cellSize) {
                        canvas.drawRect(x, y, x + cellSize - 1, y + cellSize - 1, gridPaint);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            // No room for the grid: onDraw fills the view with the background colour, cells are
            // drawn into a canvas with no bitmap, and a later draw tries the bitmap again.
            bitmap = null;
            canvas = new Canvas();
        }
        return bitmap;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null result means the grid could not be allocated.
        Bitmap background = getBitmap();
        if (background != null)
            canvas.drawBitmap(background, 0, 0, null);
        else
            canvas.drawColor(backgroundColor);
    }
}
