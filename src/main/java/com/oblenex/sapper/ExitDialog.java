package com.oblenex.sapper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Exit confirmation for the main screen. Only Yes is handled: it may speak a phrase, then closes
 * the activity.
 */
public final class ExitDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private AlertDialog dialog;                                                    // диалоговое окно

    MainActivity activity;


    // конструктор, которым система создаёт фрагмент заново (поворот, восстановление процесса);
    // activity задаётся в onAttach
    public ExitDialog() {
        super();
    }


    // конструктор
    ExitDialog(MainActivity activity) {
        super();
        this.activity = activity;
    }


    // экран, к которому фрагмент присоединён (после пересоздания - новый)
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }


    // закрытие диалогового окна - отмена
    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.quitDialogShown = false;                                                // диалоговое окно не отображается
        super.onCancel(dialog);
    }


    // нажатие кнопки
    @Override
    public final void onClick(DialogInterface intf, int which) {
        // No has no case here; the dialog just closes.
        switch (which) {
            // выход из приложения
            case Dialog.BUTTON_POSITIVE: {
                // The exit phrase is spoken only when blindMode is off, and before the activity
                // finishes.
                if (!((AnalyticsApplication) activity.getApplication()).getGameSettings().blindMode) {
                    SpeechController.speakResource(activity.appContext, R.string.exit);
                }
                getActivity().finish();
                break;
            }
        }
    }


    // диалоговое окно
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.exit)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.exit_game)
            .setPositiveButton(getString(R.string.yes), this)
            .setNegativeButton(getString(R.string.no), this)
            .create();

        return dialog;
    }


    // закрытие диалогового окна - ответ или отмена
    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.quitDialogShown = false;                                                // диалоговое окно не отображается
        super.onDismiss(dialog);
    }


}
