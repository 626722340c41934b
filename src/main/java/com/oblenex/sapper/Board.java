package com.oblenex.sapper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;

/**
 * Holds the field size, the preloaded cell images and accessibility texts, and maps cells to
 * buttons. The cell data itself lives in miner.
 */
public final class Board {
    int rows = 0;
    int columns = 0;
    int mineCount = 0;
    int cellSize;

    private String closeText;
    private String checkedText;
    private String errorText;
    private String around0Text;
    private String around1Text;
    private String around2Text;
    private String around3Text;
    private String around4Text;
    private String around5Text;
    private String around6Text;
    private String around7Text;
    private String around8Text;
    private String mineText;
    private String boomText;

    private Drawable closeDrawable;                                                 // изображение закрытого не помеченного поля
    private Drawable checkedDrawable;                                               // изображение закрытого поля, отмеченного в качестве мины
    private Drawable errorDrawable;                                                 // изображение ошибки при вскрытии минных полей
    private Drawable boomDrawable;                                                  // изображение открытого поля, на котором адепт подорвался
    private Drawable around0Drawable;                                               // изображение открытого поля без соседних минных полей
    private Drawable around1Drawable;                                               // изображение открытого поля с 1 соседним минным полем
    private Drawable around2Drawable;                                               // изображение открытого поля с 2 соседними минными полями
    private Drawable around3Drawable;                                               // изображение открытого поля с 3 соседними минными полями
    private Drawable around4Drawable;                                               // изображение открытого поля с 4 соседними минными полями
    private Drawable around5Drawable;                                               // изображение открытого поля с 5 соседними минными полями
    private Drawable around6Drawable;                                               // изображение открытого поля с 6 соседними минными полями
    private Drawable around7Drawable;                                               // изображение открытого поля с 7 соседними минными полями
    private Drawable around8Drawable;                                               // изображение открытого поля с 8 соседними минными полями
    private Drawable mineDrawable;                                                  // изображение минного поля при конце игры

    private String infoFormat;                                                      // формат описгния позиции, значения и состояния поля

    String positionText;

    Context context;                                                                // контекст приложения

    View.OnClickListener clickListener = null;                                      // слушатель нажатий кнопок
    View.OnLongClickListener longClickListener = null;                              // слушатель долгих нажатий кнопок
    View.OnFocusChangeListener focusListener = null;                                // слушатель смены фокуса кнопки

    /**
     * There are 26 labels, so only boards of up to 26 columns have a label for every column.
     */
    static final String[] COLUMN_LABELS = new String[] {
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    };

    private boolean soundEnabled = true;                                             // указывает, включено/выключено воспроизведение звуков нажатий кнопок

    Miner miner = null;                                                              // класс поиска мин


    /**
     * rows, columns and mineCount are copied from miner rather than from the arguments, so Board
     * and miner always agree on the size.
     */
    public Board(AnalyticsApplication app, int rows, int columns, int mines, boolean sound, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, View.OnFocusChangeListener focusListener) {
        context = app.getApplicationContext();                                      // контекст приложения

        miner = new Miner(rows, columns, mines);                                    // класс-помощник поиска мин
        this.columns = miner.cols;                                                  // количество ячеек в ряду
        this.rows = miner.rows;                                                     // количество рядов ячеек
        mineCount = miner.mineCount;                                                // количество мин на поле
        soundEnabled = sound;                                                       // включение и выключение звуков нажатий кнопок
        this.clickListener = clickListener;                                         // слушатель нажатий кнопок
        this.longClickListener = longClickListener;                                 // слушатель долгих нажатий кнопок
        this.focusListener = focusListener;                                         // слушатель смены фокуса кнопки

        // все изображения ячеек
        closeDrawable = loadDrawable(R.drawable.cell_close);
        checkedDrawable = loadDrawable(R.drawable.cell_checked);
        errorDrawable = loadDrawable(R.drawable.cell_error);
        boomDrawable = loadDrawable(R.drawable.cell_boom);
        around0Drawable = loadDrawable(R.drawable.mine_around0);
        around1Drawable = loadDrawable(R.drawable.mine_around1);
        around2Drawable = loadDrawable(R.drawable.mine_around2);
        around3Drawable = loadDrawable(R.drawable.mine_around3);
        around4Drawable = loadDrawable(R.drawable.mine_around4);
        around5Drawable = loadDrawable(R.drawable.mine_around5);
        around6Drawable = loadDrawable(R.drawable.mine_around6);
        around7Drawable = loadDrawable(R.drawable.mine_around7);
        around8Drawable = loadDrawable(R.drawable.mine_around8);
        mineDrawable = loadDrawable(R.drawable.mine_is);

        // текстовые представления описаний ячеек
        closeText = context.getString(R.string.cell_close);
        // отмеченная как мина ячейка
        checkedText = context.getString(R.string.cell_checked);
        // ячейка на месте ошибочной отметки минной ячейки
        errorText = context.getString(R.string.cell_error);
        // ячейка, на которой адепт подорвался
        boomText = context.getString(R.string.cell_boom);
        // ячейка без соседних минных ячеек
        around0Text = app.resources.getQuantityString(R.plurals.around_mines, 0, 0);
        // ячейка с 1 соседним минным полем
        around1Text = app.resources.getQuantityString(R.plurals.around_mines, 1, 1);
        // ячейка с 2 соседними минными полями
        around2Text = app.resources.getQuantityString(R.plurals.around_mines, 2, 2);
        // ячейка с 3 соседними минными полями
        around3Text = app.resources.getQuantityString(R.plurals.around_mines, 3, 3);
        // ячейка с 4 соседними минными полями
        around4Text = app.resources.getQuantityString(R.plurals.around_mines, 4, 4);
        // ячейка с 5 соседними минными полями
        around5Text = app.resources.getQuantityString(R.plurals.around_mines, 5, 5);
        // ячейка с 6 соседними минными полями
        around6Text = app.resources.getQuantityString(R.plurals.around_mines, 6, 6);
        // ячейка с 7 соседними минными полями
        around7Text = app.resources.getQuantityString(R.plurals.around_mines, 7, 7);
        // ячейка с 8 соседними минными полями
        around8Text = app.resources.getQuantityString(R.plurals.around_mines, 8, 8);
        // минная ячейка при конце игры
        mineText = context.getString(R.string.mine_is);

        infoFormat = context.getString(R.string.cell_info);

        positionText = context.getString(R.string.cell_position);
    }


    /**
     * Maps an index to a view id counting down from Integer.MAX_VALUE; for example, 0 gives
     * 2147483647 and 5 gives 2147483642. The index must be non-negative, since -1 would wrap to
     * Integer.MIN_VALUE. The mapping is its own inverse, so it also turns an id back into its index.
     */
    public static int idForIndex(int index) {
        return Integer.MAX_VALUE - index;
    }


    // создаёт изображение
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Drawable loadDrawable(int imageResource) {
        // The theme-aware getDrawable exists from Lollipop on; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(imageResource, context.getTheme());
        }
        else {
            return context.getResources().getDrawable(imageResource);
        }
    }


    /**
     * Row-major index; for example, with 9 columns, row 2 and column 3 give 21. getCellAt reverses
     * this.
     */
    public final int index(int row, int column) {
        return row * columns + column;
    }


    // обновляет изображение, текстовое описание и значение ячейки
    public final void updateButton(ImageButton button, Cell cell) {

        // States: -1 closed, 0 open, 1 flagged, 2 wrong flag, 3 exploded. An open cell's image
        // follows adjacentMines, where -1 is a mine shown at game end. Any other state leaves the
        // image and description unchanged.
        switch (cell.state) {
            // закрытая ячейка
            case -1: {
                button.setImageDrawable(closeDrawable);
                // infoFormat takes the cell description first, then the state text.
                button.setContentDescription(String.format(infoFormat, cell.description, closeText));
                break;
            }
            // открытая ячейка
            case 0: {
                // разная текстовая метка
                switch (cell.adjacentMines) {
                    case 0: {                                   // ячейка без соседних минных ячеек
                        button.setImageDrawable(around0Drawable);
                        button.setContentDescription(String.format(infoFormat, cell.description, around0Text));
                        break;
                    }
                    case 1: {                                   // ячейка с 1 соседним минным полем
                        button.setImageDrawable(around1Drawable);
                        button.setContentDescription(String.format(infoFormat, cell.description, around1Text));
                        break;
                    }
                    case 2: {                                   // ячейка с 2 соседними минными полями
                        button.setImageDrawable(around2Drawable);
                        button.setContentDescription(String.format(infoFormat, cell.description, around2Text));
                        break;
                    }
                    case 3: {                                   // ячейка с 3 соседними минными полями
                        button.setImageDrawable(around3Drawable);
                        button.setContentDescription(String.format(infoFormat, cell.description, around3Text));
                        break;
                    }
                    case 4: {                                   // ячейка с 4 соседними минными полями
                        button.setImageDrawable(around4Drawable);
                        button.setContentDescription(String.format(infoFormat, cell.description, around4Text));
                        break;
                    }
                    case 5: {                                   // ячейка с 5 соседними минными полями
                        button.setImageDrawable(around5Drawable);
                        button.setContentDescription(String.format(infoFormat, cell.description, around5Text));
                        break;
                    }
                    case 6: {                                   // ячейка с 6 соседними минными полями
                        button.setImageDrawable(around6Drawable);
                        button.setContentDescription(String.format(infoFormat, cell.description, around6Text));
                        break;
                    }
                    case 7: {                                   // ячейка с 7 соседними минными полями
                        button.setImageDrawable(around7Drawable);
                        button.setContentDescription(String.format(infoFormat, cell.description, around7Text));
                        break;
                    }
                    case 8: {                                   // ячейка с 8 соседними минными полями
                        button.setImageDrawable(around8Drawable);
                        button.setContentDescription(String.format(infoFormat, cell.description, around8Text));
                        break;
                    }
                    // минная ячейка при конце игры
                    case -1: {
                        button.setImageDrawable(mineDrawable);
                        button.setContentDescription(String.format(infoFormat, cell.description, mineText));
                        break;
                    }
                }
                break;
            }
            // отмеченная как мина ячейка
            case 1: {
                button.setImageDrawable(checkedDrawable);
                button.setContentDescription(String.format(infoFormat, cell.description, checkedText));
                break;
            }
            // ячейка на месте ошибочной отметки минной ячейки
            case 2: {
                button.setImageDrawable(errorDrawable);
                button.setContentDescription(String.format(infoFormat, cell.description, errorText));
                break;
            }
            // ячейка, на которой адепт подорвался
            case 3: {
                button.setImageDrawable(boomDrawable);
                button.setContentDescription(String.format(infoFormat, cell.description, boomText));
                break;
            }
        }

        // значение ячейки отображается как метка
        button.setTag(cell.getDisplayValue());

        // короткий звук нажатия кнопки
        button.setSoundEffectsEnabled(soundEnabled);
    }


    // ячейка по номеру
    public final Cell getCellAt(int index) {
        // Inverse of index; for example, with 9 columns, index 21 gives row 2, column 3. columns
        // must be nonzero.
        return getCell(index / columns, index % columns);
    }


    // ячейка по координатам
    public final Cell getCell(int row, int column) {
        return miner.getCell(row, column);
    }


    /**
     * The view id of the cell: its index passed through idForIndex, so distinct cells give distinct ids.
     */
    public final int cellId(int row, int column) {
        return idForIndex(index(row, column));
    }


}
