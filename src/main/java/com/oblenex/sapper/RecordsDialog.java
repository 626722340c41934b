package com.oblenex.sapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shows the best times for the current level. After a finished game (gameState 3) it first tries
 * to insert the result, saves the list, plays a sound and sends the time to analytics.
 */
public final class RecordsDialog extends DialogFragment implements DialogInterface.OnClickListener {

    private AlertDialog dialog = null;                                             // диалоговое окно
    private TextView infoView;                                                     // текстовое поле
    private ListView recordsView;                                                  // список рекордов времени
    /**
     * Formats a duration in milliseconds; for example, 83 456 ms is shown as 1:23.456.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("m:ss.SSS", Locale.getDefault());// формат отображения времени
    private RecordList records;                                                    // рекорды уровня

    GameActivity activity;

    private AdView adView;                                                         // объявление


    /**
     * Nothing is shown if no host activity is given or another dialog is already up. The flag is
     * set before show, so a repeated call is rejected.
     */
    public final void showRecordsDialog(Activity activity) {
        if ((activity != null) && (!this.activity.dialogShowing)) {
            this.activity.dialogShowing = true;                                    // диалоговое окно отображено
            show(activity.getFragmentManager(), "RECORDS_DIALOG");
        }
    }


    // конструктор, которым система создаёт фрагмент заново (поворот, восстановление процесса);
    // activity задаётся в onAttach
    public RecordsDialog() {
        super();
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));                       // длительность без смещения часового пояса
    }


    // конструктор
    RecordsDialog(GameActivity activity) {
        this();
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
        // The only button is OK. The paused time is left out while gameState is 1, and the timer
        // restarts in every state.
        if (activity.mineField.miner.gameState == 1) {                             // была игра
            activity.startTime += System.currentTimeMillis() - activity.pauseTime;// сдвигает стартовое время на приостановленную длительность игры
        }
        activity.startTimer();                                                     // таймер
    }


    // диалоговое окно
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());                                        // расширяющий макет
        ViewGroup vgRecords = (ViewGroup) layoutInflater.inflate(R.layout.records, null, false);// макет списка рекордов

        infoView = (TextView) vgRecords.findViewById(R.id.tvRecordInfo);
        recordsView = (ListView) vgRecords.findViewById(R.id.lvRecords);
        // The divider is removed both by zero height and by a null drawable.
        recordsView.setDividerHeight(0);
        recordsView.setDivider(null);

        // создаёт объявление
        adView = new AdView(getActivity());
        if (adView != null) {
            LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
            adParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            // The margin is 15 px scaled by the display density; for example, 1.5 gives 22.5,
            // truncated to 22 px.
            adParams.bottomMargin = (int) (15.0f * ((AnalyticsApplication) activity.getApplication()).getGameSettings().density);// отступ снизу от текста
            adView.setId(((AnalyticsApplication) activity.getApplication()).recordsAdViewId);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(getString(R.string.records_banner_id));

            // слушатель событий от объявления
            AdEventListener adEventListener = new AdEventListener((AnalyticsApplication) activity.getApplication(), adView);
            adView.setAdListener(adEventListener);
            // добавляет объявление к макету
            ((LinearLayout) vgRecords.findViewById(R.id.llRecordsDialog)).addView(adView, adParams);
        }

        // диспетчер рекордов
        StatisticsManager manager = new StatisticsManager(getActivity());

        // конец игры (запоминается до сброса состояния игры)
        boolean endGame = activity.mineField.miner.gameState == 3;

        if (endGame) {                                                                             // конец игры
            // Example: start at 5 000 ms and stop at 65 250 ms give 60 250 ms, shown as 1:00.250.
            final long delta = activity.pausedTime - activity.startTime;                        // время игры
            // The blind-mode setting selects which record set is loaded and saved; load and save
            // must get the same flag.
            boolean sighted = !((AnalyticsApplication) activity.getApplication()).getGameSettings().blindMode;
            int recordsCount = manager.context.getResources().getInteger(R.integer.records_count);// количество хранимых рекордов

            // -1 and null mean no new record and nothing pushed out. The highlight code below
            // reads both fields.
            manager.selectedIndex = -1;
            manager.lastRecord = null;
            manager.load(sighted);
            RecordList levelRecords = manager.findLevel(activity.levelName);
            // A level with no saved records gets an empty list using the current board size.
            if (levelRecords == null) {
                levelRecords = new RecordList(activity.levelName, activity.rows, activity.columns, activity.mines);
            }

            // результат попадает в список рекордов
            if (levelRecords.records.size() < recordsCount || levelRecords.records.isEmpty()
                    || delta <= ((Record) levelRecords.records.get(levelRecords.records.size() - 1)).elapsedTime) {
                // addRecord returns the sorted position. takeRecordAt then trims the list back to
                // recordsCount and returns the first entry cut off. Example: with 10 kept, a
                // qualifying time makes 11 entries, and the 11th is removed and returned.
                manager.selectedIndex = levelRecords.addRecord(new Record(activity.pausedTime, delta));
                manager.lastRecord = levelRecords.takeRecordAt(recordsCount);
                manager.addLevel(levelRecords);
                manager.save(sighted);
            }
            records = levelRecords;

            // An index at or past the trimmed size means the new entry was itself cut off, so it
            // is treated as an ordinary finish.
            if (manager.selectedIndex >= 0 && manager.selectedIndex < records.records.size()) {// появился новый рекорд времени
                ((AnalyticsApplication) activity.getApplication()).getSoundPlayer().playTrack(AppSettings.soundWin);// звук
                infoView.setText(getString(R.string.record_info, timeFormat.format(delta)));                    // время игры

                // записывает в статистику факт появления рекорда УРОВЕНЬ
                activity.tracker.send(new HitBuilders.EventBuilder().setCategory(activity.screenName).setAction("Records").setLabel("New record").setValue(delta).build());
            }
            else {
                ((AnalyticsApplication) activity.getApplication()).getSoundPlayer().playTrack(AppSettings.soundTick);// обыкновенный звук конца игры
                infoView.setText(getString(R.string.triumph_info, timeFormat.format(delta)));                   // время игры

                // записывает в онлайн-статистику время игры УРОВЕНЬ
                activity.tracker.send(new HitBuilders.EventBuilder().setCategory(activity.screenName).setAction("Records").setLabel("Game time").setValue(delta).build());
            }

            // Reset so that reopening the dialog shows the plain list instead of recording the
            // same win again.
            activity.mineField.miner.gameState = -1;
        }
        else {                                                                                     // иные случаи
            manager.selectedIndex = -1;
            manager.lastRecord = null;
            // Outside a finished game nothing is added or saved; the list is only displayed.
            manager.load(!((AnalyticsApplication) activity.getApplication()).getGameSettings().blindMode);
            RecordList levelRecords = manager.findLevel(activity.levelName);
            records = (levelRecords == null) ? new RecordList(activity.levelName, activity.rows, activity.columns, activity.mines) : levelRecords;
            infoView.setText(R.string.records_list);                                               // список рекордов УРОВЕНЬ
        }

        if (records != null) {
            // подсветка нового рекорда и вытесненная из списка запись
            records.highlightIndex = (manager.selectedIndex < 0 || manager.selectedIndex >= records.records.size()) ? -1 : manager.selectedIndex;
            // The entry pushed out is appended after saving, so it appears below the kept times
            // but only in this display. recordAdded is true only when an entry was pushed out.
            records.recordAdded = (manager.lastRecord != null) && records.records.add(manager.lastRecord);
            recordsView.setAdapter(new RecordsAdapter(records, getActivity()));
        }

        // диалоговое окно
        dialog = new AlertDialog.Builder(getActivity())
            .setTitle((!endGame) ? getString(R.string.activity_title, getString(R.string.records), getString(getResources().getIdentifier(activity.levelName, "string", activity.getPackageName()))) : getString(R.string.activity_title, getString(R.string.triumph), getString(getResources().getIdentifier(activity.levelName, "string", activity.getPackageName()))))// заголовок
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(vgRecords)
            .setPositiveButton(getString(android.R.string.ok), this)
            .create();

        return dialog;
    }


    // закрытие диалогового окна - ответ или отмена
    @Override
    public final void onDismiss(DialogInterface dialog) {
        activity.dialogShowing = false;                                            // диалоговое окно не отображается

       // разрушает объявление
        if (adView != null) {
            // The ad view is destroyed on every dismiss; a new one is made only when
            // onCreateDialog runs again.
            adView.destroy();
        }

        super.onDismiss(dialog);
    }


    // приостановка
    @Override
    public final void onPause() {
        // The ad is paused here only when adsEnabled is set. Otherwise onResume has already
        // paused and hidden it.
        if ((adView != null) && ((AnalyticsApplication) activity.getApplication()).adsEnabled) {
            adView.pause();                                                        // останавливает поток объявления
        }

        super.onPause();
    }


    // возобновление
    @Override
    public final void onResume() {
        super.onResume();

        // The dialog takes the full width only in portrait.
        if (((AnalyticsApplication) activity.getApplication()).getGameSettings().isPortrait) {
            Window window = getDialog().getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // показывает / останавливает объявление
        if (adView != null) {
            // The application's adsEnabled flag decides whether the ad is shown and running or
            // paused and hidden.
            if (((AnalyticsApplication) activity.getApplication()).adsEnabled) {
                adView.setVisibility(View.VISIBLE);
                adView.resume();                                                   // продолжает поток объявления
            }
            else {
                adView.pause();
                adView.setVisibility(View.GONE);
            }
        }
    }

}
