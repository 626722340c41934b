package com.oblenex.sapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Pause prompt. Yes resumes with the paused time left out. No ends the game and closes the
 * activity.
 */
public final class PauseDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private AlertDialog dialog = null;                                             // диалоговое окно

    GameActivity activity;

    public final void showPauseDialog(Activity activity) {
        // Nothing is shown if no host activity is given or another dialog is already up. The flag
        // is set before show, so a repeated call is rejected.
        if ((activity != null) && (!this.activity.dialogShowing)) {
            this.activity.dialogShowing = true;                                    // диалоговое окно отображено
            show(activity.getFragmentManager(), "PAUSE_DIALOG");
        }
    }

    // конструктор, которым система создаёт фрагмент заново (поворот, восстановление процесса);
    // activity задаётся в onAttach
    public PauseDialog() {
        super();
    }


    // конструктор
    PauseDialog(GameActivity activity) {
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
        activity.dialogShowing = false;                                            // диалоговое окно не отображается
        super.onCancel(dialog);
    }


    // нажатие кнопки
    @Override
    public final void onClick(DialogInterface intf, int which) {
        switch (which) {
            // закрыть текущую игру (выйти в меню)
            case Dialog.BUTTON_NEGATIVE: {
                // gameState -1 marks no game in progress before the activity finishes.
                activity.mineField.miner.gameState = -1;
                getActivity().finish();
                break;
            }
            // продолжить игру
            case Dialog.BUTTON_POSITIVE: {
                if (activity.mineField.miner.gameState == 1) {                     // была игра
                    // Same shift as on resume: startTime moves later by the length of the pause,
                    // only while gameState is 1.
                    activity.startTime += System.currentTimeMillis() - activity.pauseTime;// сдвигает стартовое время на приостановленную длительность игры
                }
                activity.startTimer();                                             // таймер
                break;
            }
        }
    }


    // диалоговое окно
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.pause)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setMessage(R.string.pause_game)
            .setPositiveButton(getString(R.string.yes), this)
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
