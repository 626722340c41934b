package com.oblenex.sapper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Confirmation dialog shown before restarting the current level. Yes resets the board and restarts
 * the timer. Other level closes the activity. No resumes the clock with the paused time left out.
 */
public final class NewGameDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private AlertDialog dialog = null;                                             // диалоговое окно

    GameActivity activity;


    // конструктор, которым система создаёт фрагмент заново (поворот, восстановление процесса);
    // activity задаётся в onAttach
    public NewGameDialog() {
        super();
    }


    // конструктор
    NewGameDialog(GameActivity activity) {
        super();
        this.activity = activity;
    }


    // экран, к которому фрагмент присоединён (после пересоздания - новый)
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        activity = (GameActivity) context;
    }


    // закрытие диалогового окна - отмена
    @Override
    public final void onCancel(DialogInterface dialog) {
        // The flag is cleared on cancel as well as on dismiss, so the activity's dialogShowing
        // check does not block later dialogs.
        activity.dialogShowing = false;                                            // диалоговое окно не отображается
        super.onCancel(dialog);
    }


    // нажатие кнопки
    @Override
    public final void onClick(DialogInterface intf, int which) {
        switch (which) {
            // начать новую игру уровня
            case Dialog.BUTTON_POSITIVE: {
                // Reset order: clear saved data and the changed cells, mark no game in progress (-1),
                // zero the counters, close every cell, then place mines. The UI, timer and start
                // time are refreshed only after this.
                GameActivity.releaseQuickMode(activity);
                activity.mineField.miner.changedCells.clear();
                activity.mineField.miner.gameState = -1;
                activity.mineField.miner.openedCount = 0;                          // пока что открыто 0 ячеек
                activity.mineField.miner.flagCount = 0;
                for (int i = 0; i < activity.mineField.miner.rows; i++) {          // закрывает все ячейки поля
                    for (int j = 0; j < activity.mineField.miner.cols; j++) {
                        // State -1 is drawn by Board.updateButton as a closed cell.
                        activity.mineField.miner.cells[i][j].state = -1;
                    }
                }
                activity.mineField.miner.placeMines();                             // расставляет мины
                ((AnalyticsApplication) activity.getApplication()).getSoundPlayer().playSound(R.raw.newgame);// звук начала игры
                activity.updateTimer(0);                                           // таймер в ноль
                GameActivity.refreshField(activity);
                activity.updateCounters();                                         // обновляет счетчики
                // The start time is taken last, so the time spent on setup is not counted as game
                // time.
                activity.startTime = System.currentTimeMillis();                   // время старта
                break;
            }
            // перейти к игре другого уровня (с выбором уровня)
            case Dialog.BUTTON_NEUTRAL: {
                // Returns instead of breaking, so startTimer below is not reached for a closing
                // activity.
                getActivity().finish();
                return;
            }
            // отменить начало новой игры
            case Dialog.BUTTON_NEGATIVE: {
                if (activity.mineField.miner.gameState == 1) {                     // была игра
                    // Example: paused at 10 000 ms and resumed at 13 000 ms moves startTime 3 000
                    // ms later, so the pause is not counted. This happens only while gameState is
                    // 1.
                    activity.startTime += System.currentTimeMillis() - activity.pauseTime;// сдвигает стартовое время на приостановленную длительность игры
                }
                break;
            }
            // Any other button code leaves the timer stopped.
            default:
                return;
        }

        // Reached after both Yes and No, so the timer restarts in either case.
        activity.startTimer();                                                     // таймер
    }


    // диалоговое окно
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.new_game)                                           // требование подтверждения запуска новой игры
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(R.string.start_new_game)
            .setPositiveButton(getString(R.string.yes), this)
            .setNeutralButton(R.string.other_level, this)
            .setNegativeButton(getString(R.string.no), this)
            .create();

        return dialog;
    }


    // закрытие диалогового окна - ответ или отмена
    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.dialogShowing = false;                                            // диалоговое окно не отображается
        super.onDismiss(dialog);
    }


}
