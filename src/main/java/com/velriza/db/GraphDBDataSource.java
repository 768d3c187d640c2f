package com.velriza.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velriza.obj.Graph;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Locale;

public class GraphDBDataSource {

	private SQLiteDatabase db;
	private DBHelper dbHelper;

	public GraphDBDataSource(Context context){
		dbHelper = DBHelper.getInstance(context);
	}

	public void open() throws SQLException {
		if(dbHelper != null){
			db = dbHelper.getMyWritableDatabase();
		}
	}

	public void close() {
		if(dbHelper != null){
			dbHelper.close();
		}
	}

	/**
	 * Inserts one graph row and returns its row id. Returns -1 when graph is null, open() was not
	 * called, or the insert failed or threw.
	 */
	public long saveGraph(Graph graph) {
		long result = -1;
		try {
			if(graph != null){
				ContentValues values = new ContentValues();
				values.put("id", graph.getId());
				values.put("count_people_prayed_you", graph.getCount_people_prayed_you());
				values.put("percentage_prayed", graph.getPercentage_prayed());
				values.put("count_prays", graph.getCount_prays());
				values.put("published_prays", graph.getCount_published_prays());
				values.put("percentage_pc", graph.getPercentage_pc());
				values.put("score", graph.getScore());
				values.put("type", graph.getType());
				StringBuilder builder = new StringBuilder();
				// Joins the series with ", " and writes NaN as -1. For example, 1.0, NaN and 3.5
				// become "1.0, -1, 3.5".
				for(float graphValue : graph.getGraph()){
					if(Float.isNaN(graphValue)){
						builder.append("-1");
					} else {
						builder.append(String.valueOf(graphValue));
					}
					builder.append(", ");
				}
				String values_str = builder.toString();
				// Removes the separator left after the last value. An empty series stays an empty
				// string.
				if(values_str.endsWith(", ")){
					values_str = values_str.substring(0, values_str.lastIndexOf(", "));
				}
				values.put("graph_values", values_str);
				if(db != null){
					result = db.insert("graph", null, values);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the number of rows deleted for this id, or -1 when db is null or the delete threw.
	 */
	public long deleteGraph(String id) {
		int result = -1;
		try {
			if(db != null){
				result = db.delete("graph", "id=?", 
						new String[]{String.valueOf(id)});
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when no row matches, db is null or the query throws.
	 */
	public Graph getGraph(String id) {
		Cursor cursor = null;
		Graph graph = null;
		try {
			if(db != null){
				cursor = db.query("graph", null, "id=?", 
						new String[]{ String.valueOf(id) }, null, null, null);
				if(cursor != null && cursor.moveToFirst()){
					graph = cursorToGraph(cursor);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return graph;
	}

	/**
	 * Builds daily scores for the week, month or year (type 0, 1 or 2) that contains timestamp,
	 * and returns them with period totals as {scores, totals}. Days after the timestamp in the
	 * current period stay NaN. For type 2 the daily array is folded into 12 monthly values. A
	 * firstTimeMY5Graph of 0 never switches on the stricter per-day query.
	 */
	public float[][] getGraphScore(long author_id, long timestamp, int type, 
			ChecklistDBDataSource checklistDBDataSource, long firstTimeMY5Graph){
		Cursor cursor = null;
		// The German locale gives a Monday-first week. Before setTimeInMillis the calendar holds
		// the current time, which the original values capture for comparison.
		Calendar calendar = Calendar.getInstance(Locale.GERMANY);
		int originalWeek = calendar.get(Calendar.WEEK_OF_YEAR) ;
		int originMonth = calendar.get(Calendar.MONTH);
		int originalYear = calendar.get(Calendar.YEAR);
		calendar.setTimeInMillis(timestamp);
		int week = calendar.get(Calendar.WEEK_OF_YEAR) ;
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		float[] scores = null;
		double totalChecked = 0;
		double totalItem = 0;
		int daysCount = 0;
		switch(type){
		case 0: // weekly
			// Only the current week is cut short. A Wednesday there has DAY_OF_WEEK 4, so
			// daysCount 3 scores Monday to Wednesday. A Sunday or any other week counts all 7
			// days.
			if(year == originalYear && month == originMonth && week == originalWeek && 
					calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){
				daysCount = calendar.get(Calendar.DAY_OF_WEEK);
				daysCount -= 1;
			} else {
				daysCount = 7;
			}
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			scores = new float[7];
			break;
		case 1: // monthly
			// In the current month only days up to the timestamp's day are scored, but scores
			// always spans the whole month.
			if(year == originalYear && month == originMonth){
				daysCount = calendar.get(Calendar.DAY_OF_MONTH);
			} else {
				daysCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			}
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			scores = new float[calendar.getActualMaximum(Calendar.DAY_OF_MONTH)];
			break;
		case 2: // annually
			// In the current year scoring stops at the timestamp's day of year. Other years score
			// every day.
			if(year == originalYear){
				daysCount = calendar.get(Calendar.DAY_OF_YEAR);
			} else {
				daysCount = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
			}
			calendar.set(Calendar.DAY_OF_YEAR, 1);
			calendar.set(Calendar.MONTH, 1);
			scores = new float[calendar.getActualMaximum(Calendar.DAY_OF_YEAR)];
			break;
		}

		// Days that are never visited keep NaN, which is later read as no data rather than a score
		// of 0.
		for(int i = 0; i < scores.length; i++){
			scores[i] = Float.NaN;
		}

		for(int i = 1; i <= daysCount; i++){
			// Builds zero-padded year-month-day text, so a month value of 3 becomes "03". Padding
			// keeps the text comparisons on start_date and end_date in calendar order.
			String start_date = calendar.get(Calendar.YEAR) + "-";
			int month_val = (calendar.get(Calendar.MONTH) + 1);
			if(month_val < 10){
				start_date += "0" + month_val + "-";
			} else {
				start_date += month_val + "-";
			}
			int day_val = calendar.get(Calendar.DAY_OF_MONTH);
			if(day_val < 10){
				start_date += "0" + day_val;
			} else {
				start_date += day_val;
			}
			// -1 is left when the query found no rows or failed; such a day scores 0 below.
			float checked = -1, total = -1;
			try {
				if(db != null){
					// Cleared so a query that throws does not make the finally block close the
					// previous day's cursor again.
					cursor = null;
					String startDateOperator = " <= ";
					String typeClause = "type!=?)";
					if(firstTimeMY5Graph != 0){
						Calendar firstGraphDay = Calendar.getInstance();
						firstGraphDay.setTimeInMillis(firstTimeMY5Graph);
						// From the first MY5 graph day on, only todos starting on this day with the given type count
						if((firstGraphDay.get(Calendar.DAY_OF_YEAR) <= calendar.get(Calendar.DAY_OF_YEAR) || firstGraphDay.get(Calendar.YEAR) < calendar.get(Calendar.YEAR)) &&
								(firstGraphDay.get(Calendar.YEAR) <= calendar.get(Calendar.YEAR))){
							startDateOperator = " = ";
							typeClause = "type=?)";
							checked = 0;
							total = 0;
						}
					}
					StringBuilder builder = new StringBuilder("(");
					builder.append("author_id = ?)");
					builder.append(" AND (");
					builder.append("start_date" + startDateOperator + "?");
					builder.append(")");
					builder.append(" AND (");
					builder.append("end_date IS NULL");
					builder.append(" OR end_date > ?)");
					builder.append(" AND (");
					builder.append("week_day LIKE ?");
					builder.append(" OR week_day IS NULL)");
					builder.append(" AND (");
					builder.append(typeClause);
					// The weekday argument is Monday 1 through Sunday 7, matched anywhere inside
					// week_day.
					cursor = db.query("todos", null, builder.toString(), 
							new String[]{String.valueOf(author_id), start_date, start_date, "%" + 
									((calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) ? 7 : (calendar.get(Calendar.DAY_OF_WEEK) - 1))
									+ "%", String.valueOf(55)}, null, null, "start_date ASC");
					if(cursor != null && cursor.moveToFirst()){
						total = cursor.getCount();
						checked = 0;
						while (!cursor.isAfterLast()) {
							totalItem++;
							long todo_id = cursor.getLong(cursor.getColumnIndex("content_id"));
							// Each row adds to the day's count and to the period totals.
							// checklistDBDataSource decides whether it is checked on that day.
							boolean check = checklistDBDataSource.getIfTodoIsCheckedForGraph(todo_id, start_date);
							if(check){
								checked++;
								totalChecked++;
							}
							cursor.moveToNext();
						}
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				if(cursor != null){
					cursor.close();
				}
			}
			if(checked != -1 && total != -1){
				// Scales the checked share to 5 and rounds it, so 3 checked out of 4 gives 3.75,
				// which becomes 4. A total of 0 is divided as 1.
				scores[i - 1] = Math.round(checked / ((total == 0) ? 1 : total) * 5);
			} else {
				scores[i - 1] = 0;
			}
			// Adding to DAY_OF_YEAR rolls over month and year boundaries.
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		if(type == 2){
			// Collapse the daily scores into monthly averages
			float[] monthScores = new float[12];
			calendar.setTimeInMillis(timestamp);
			// Day 1, so that setting a month never rolls a 29th to 31st into the next month.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			int index = 0;
			for(int i = 0; i < 12; i++){
				calendar.set(Calendar.MONTH, i);
				int total = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				int score = -1;
				try {
					// index walks the daily array continuously, month after month.
					for(int j = 0; j < total; j++){
						if(!Float.isNaN(scores[index])){
							if(score == -1){
								score = 0;
							}
							score += scores[index];
						}
						index++;
					}
					if(score != -1){
						// The sum is divided by all of the month's days, NaN days included, in
						// integer division. A 30-day month with ten days scored 3 gives 30 / 30 =
						// 1. A month with no scored day becomes NaN.
						monthScores[i] = Math.round(score / total);
					} else {
						monthScores[i] = Float.NaN;
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			scores = monthScores;
		}

		float[] totals = new float[]{(float) totalChecked, 
				Math.round((totalChecked / ((totalItem == 0) ? 1 : totalItem)) * 5), 
				Math.round((totalChecked / ((totalItem == 0) ? 1 : totalItem)) * 100)};
		return new float[][]{scores, totals};
	}

	/**
	 * Reverses saveGraph's format by splitting on ", " and turning -1 back into NaN, so a stored
	 * -1 also reads as NaN. An entry that fails to parse is logged and left at 0.
	 */
	private Graph cursorToGraph(Cursor cursor) {
		Graph graph = new Graph();
		if(cursor != null){
			graph.setId(cursor.getString(cursor.getColumnIndex("id")));
			graph.setCount_people_prayed_you(cursor.getInt(cursor.getColumnIndex("count_people_prayed_you")));
			graph.setPercentage_prayed(cursor.getInt(cursor.getColumnIndex("percentage_prayed")));
			graph.setCount_prays(cursor.getInt(cursor.getColumnIndex("count_prays")));
			graph.setCount_published_prays(cursor.getInt(cursor.getColumnIndex("published_prays")));
			graph.setPercentage_pc(cursor.getInt(cursor.getColumnIndex("percentage_pc")));
			graph.setScore(cursor.getInt(cursor.getColumnIndex("score")));
			graph.setType(cursor.getInt(cursor.getColumnIndex("type")));
			String values_str = cursor.getString(cursor.getColumnIndex("graph_values"));
			String[] values = values_str.split(", ");
			float[] graph_values = new float[values.length];
			for(int i = 0; i < values.length; i++){
				try {
					float val = Float.parseFloat(values[i]);
					if(val == -1){
						graph_values[i] = Float.NaN;
					} else {
						graph_values[i] = val;
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			graph.setGraph(graph_values);
		}
		return graph;
	}
}
