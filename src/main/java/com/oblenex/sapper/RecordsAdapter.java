/*
 * Backs a list view with the entries of a RecordList. Each row is a recycled or new TextView: its
 * text comes from the record's place, elapsed time and timestamp, and its color and background
 * come from the list's recordAdded flag and highlightIndex. The adapter reads records.records
 * directly, so count, items and rows reflect the list as it stands when the view asks.
 */
package com.oblenex.sapper;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Rows of a level's records: place, time (m:ss.SSS) and date. The row at highlightIndex stands
 * out; when recordAdded, the last row is the record pushed out of the list and is shown apart.
 */
final class RecordsAdapter extends BaseAdapter
{
	private final RecordList records;
	private final Context context;
	/**
	 * Elapsed time is a duration, so the constructor sets this formatter to UTC. With a zone
	 * offset, 65000 ms would not print as 1:05.000.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("m:ss.SSS", Locale.getDefault());
	private final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	RecordsAdapter(RecordList records, Context context)
	{
		this.records = records;
		this.context = context;
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@Override
	public final int getCount()
	{
		return records.records.size();
	}

	@Override
	public final Object getItem(int position)
	{
		return records.records.get(position);
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is reused only when it is a TextView; anything else is replaced by a new
		// row.
		TextView row = convertView instanceof TextView ? (TextView)convertView : new TextView(context);
		Record record = (Record)records.records.get(position);
		// A pushed-out row exists only while recordAdded is set, and it is always the last row.
		// For example, with 11 rows after a win, position 10 prints a dash instead of "11".
		boolean pushedOut = records.recordAdded && position == records.records.size() - 1;
		row.setPadding(16, 8, 16, 8);
		row.setText((pushedOut ? "\u2014" : String.valueOf(position + 1)) + ". "
			+ timeFormat.format(new Date(record.elapsedTime)) + "   "
			+ dateFormat.format(new Date(record.timestamp)));
		row.setTextColor(pushedOut ? Color.GRAY : Color.BLACK);
		// highlightIndex is compared with positions, so a value outside 0..size-1 highlights no
		// row.
		row.setBackgroundColor(position == records.highlightIndex ? 0xFFFFE082 : Color.TRANSPARENT);
		return row;
	}
}
