/*
 * Unit-tests three widgets on a bare Activity rebuilt for each test. The first pair checks the
 * wheel adapters and the WheelView index and change events, including drags. The second feeds an
 * AutoCompleteTextView through LoginTipsAdapter, using a text watcher that copies the screens'
 * domain rule. The last checks how CalendarAdapter lays out whole weeks and marks check-in days.
 * WheelView.setTextSize and CalendarAdapter.dayString are static, so each test sets or refills
 * them before reading them.
 */
package com.renvanex.swear.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.swear.Flow;
import com.renvanex.swear.Host;
import com.renvanex.swear.R;
import com.renvanex.swear.comm.CalendarCell;
import com.renvanex.swear.comm.CommParam;
import com.renvanex.swear.wheel.ArrayWheelAdapter;
import com.renvanex.swear.wheel.NumericWheelAdapter;
import com.renvanex.swear.wheel.OnWheelChangedListener;
import com.renvanex.swear.wheel.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The widget rules the jobs rest on: the date picker's wheels, the e-mail suggestions and the
 * check-in calendar's day cells.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
	@Rule
	public final Host host = new Host();

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	// --- date picker wheels

	@Test
	public void numericWheelAdapterGivesMinToMaxThroughItsFormat() {
		// Index i shows min + i through the format; for example, index 11 gives 1 + 11 = 12, shown
		// as "12月". Indexes outside 0..count-1 give null.
		NumericWheelAdapter months = new NumericWheelAdapter(1, 12, "%1$s月");
		assertEquals(12, months.getItemsCount());
		assertEquals("1月", months.getItem(0));
		assertEquals("12月", months.getItem(11));
		assertNull(months.getItem(12));
		assertNull(months.getItem(-1));

		// Without a format the number is shown plainly, and min 0 makes index and value equal:
		// 0..59 gives 60 items.
		NumericWheelAdapter minutes = new NumericWheelAdapter(0, 59);
		assertEquals(60, minutes.getItemsCount());
		assertEquals("5", minutes.getItem(5));
		assertEquals("59", minutes.getItem(59));

		ArrayWheelAdapter<String> years = new ArrayWheelAdapter<String>(new String[] { "2024年", "终身" });
		assertEquals(2, years.getItemsCount());
		assertEquals("终身", years.getItem(1));
	}

	@Test
	public void wheelTellsItsListenersEachChangeOfItem() {
		// The static text size is set before the wheel is built; the 45 px row that the drags
		// below use is 2 * 20 + 5 from it.
		WheelView.setTextSize(20);
		WheelView days = new WheelView(activity, null);
		final List<String> changes = new ArrayList<String>();
		days.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				changes.add(oldValue + ">" + newValue);
			}
		});
		days.setAdapter(new NumericWheelAdapter(1, 31, "%1$s日"));
		days.setCurrentItem(30);
		// Setting the index the wheel already has fires no event, so only one change is recorded.
		days.setCurrentItem(30);
		assertEquals("[0>30]", changes.toString());

		// a shorter month keeps the index until the picker clamps it
		days.setAdapter(new NumericWheelAdapter(1, 28, "%1$s日"));
		// Swapping in a 28-item adapter leaves index 30 in place even though it is past the end.
		assertEquals(30, days.getCurrentItem());
		days.setCurrentItem(27);
		// On a non-cyclic wheel an index past the end (40 of 28) is ignored, so the wheel stays at
		// 27 and records no event.
		days.setCurrentItem(40);
		assertEquals(27, days.getCurrentItem());
		days.setCyclic(true);
		// On a cyclic wheel the index wraps: 28 of 28 items becomes 0.
		days.setCurrentItem(28);
		assertEquals(0, days.getCurrentItem());
		assertEquals("[0>30, 30>27, 27>0]", changes.toString());

		// dragging one row (2 * 20 + 5 px) up shows the next day, one row down on a cyclic wheel
		// from the first day the last
		days.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(315, View.MeasureSpec.EXACTLY));
		// Measuring and laying the wheel out at 200 x 315 gives it the height the touch handling
		// needs; drag() touches its middle row at y 157.
		days.layout(0, 0, 200, 315);
		drag(days, -45);
		assertEquals(1, days.getCurrentItem());
		// From index 1, the first drag down goes back to 0, and the second wraps from 0 to the
		// last day, 27.
		drag(days, 45);
		drag(days, 45);
		assertEquals(27, days.getCurrentItem());
		assertEquals("[0>30, 30>27, 27>0, 0>1, 1>0, 0>27]", changes.toString());
	}

	/** A slow drag of dy px (too slow for a fling) through the middle of the wheel. */
	private void drag(View view, int dy) {
		// The moves are 400 ms apart and the lift comes 2400 ms after the press, so the gesture
		// stays too slow to fling.
		long down = SystemClock.uptimeMillis();
		float x = 100;
		float y = 157;
		view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.onTouchEvent(MotionEvent.obtain(down, down + 400 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 5f, 0));
		}
		view.onTouchEvent(MotionEvent.obtain(down, down + 2400, MotionEvent.ACTION_UP, x, y + dy, 0));
		// Gives the wheel 100 after the lift to finish moving before the index is read.
		Flow.settle(100);
	}

	// --- e-mail suggestions

	@Test
	public void loginTipsAdapterShowsTheDomainsTheScreenSuggests() {
		// SettingEmailPwdActivity builds one in a field, before the activity has a context
		new LoginTipsAdapter(new ContextWrapper(null));
		final LoginTipsAdapter adapter = new LoginTipsAdapter(activity);
		final AutoCompleteTextView email = new AutoCompleteTextView(activity);
		activity.setContentView(email);
		email.setAdapter(adapter);
		// A threshold of 1 lets a single typed character count as input for suggestions.
		email.setThreshold(1);
		// the screens' rule: a name gets every domain, "name@d" the domains starting with d
		email.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String typed = s.toString();
				// The watcher rebuilds the shared list on each edit, so it is cleared first;
				// otherwise the old suggestions would pile up.
				adapter.mList.clear();
				for (String domain : CommParam.tipsEmails) {
					if (!typed.contains("@")) {
						adapter.mList.add(typed + domain);
					} else if (domain.startsWith("@" + typed.substring(typed.indexOf('@') + 1))) {
						adapter.mList.add(typed.substring(0, typed.indexOf('@')) + domain);
					}
				}
				adapter.notifyDataSetChanged();
				email.showDropDown();
			}
		});
		email.requestFocus();

		email.setText("bob");
		Flow.settle(300);
		assertEquals(CommParam.tipsEmails.length, adapter.getCount());
		assertTrue(email.isPopupShowing());
		assertEquals("bob" + CommParam.tipsEmails[0], adapter.getItem(0));
		TextView row = (TextView) adapter.getView(0, null, new ListView(activity)).findViewById(R.id.login_email_text);
		assertEquals("bob" + CommParam.tipsEmails[0], row.getText().toString());

		// Takes the first letter after the '@' of the second domain, so at least that domain
		// matches and the expected count is at least 1.
		String domain = CommParam.tipsEmails[1].substring(1, 2);
		email.setText("bob@" + domain);
		Flow.settle(300);
		int expected = 0;
		for (String d : CommParam.tipsEmails) {
			expected += d.startsWith("@" + domain) ? 1 : 0;
		}
		assertEquals(expected, adapter.getCount());
		assertTrue(email.isPopupShowing());
		for (int i = 0; i < adapter.getCount(); i++) {
			assertTrue(adapter.getItem(i).toString().startsWith("bob@" + domain));
		}

		// the filter answers with the list as the screen left it
		final int[] count = { -2 };
		adapter.getFilter().filter("bob@" + domain, new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int c) {
				count[0] = c;
			}
		});
		// Filtering finishes later, so the test waits until the listener has stored a count.
		Flow.await(() -> count[0] != -2);
		assertEquals(expected, count[0]);
		// The filter hands back the list the watcher built, unchanged, so both counts match the
		// watcher's.
		assertEquals(expected, adapter.getCount());
		adapter.mList.clear();
		count[0] = -2;
		// With the list emptied directly, even a full address filters to 0: the filter does not
		// build suggestions itself.
		adapter.getFilter().filter("bob@qq.com", new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int c) {
				count[0] = c;
			}
		});
		Flow.await(() -> count[0] != -2);
		assertEquals(0, count[0]);
	}

	// --- check-in calendar

	@Test
	public void calendarAdapterFillsWholeWeeksOfTheCallersMonth() {
		GregorianCalendar month = new GregorianCalendar(2024, Calendar.FEBRUARY, 10);
		// Weeks start on Sunday. Index 4 is 1 February and 4 + 28 = 32 is the 29th, and the grid
		// ends on Saturday 2 March.
		CalendarAdapter adapter = new CalendarAdapter(activity, month, true, 0);
		// February 2024 starts on a Thursday: four January days, 29 days, two March days
		assertEquals(35, adapter.getCount());
		// dayString is static, so it holds the days of whichever adapter last filled it.
		assertEquals(35, CalendarAdapter.dayString.size());
		assertEquals("2024-01-28", CalendarAdapter.dayString.get(0));
		assertEquals("2024-02-01", CalendarAdapter.dayString.get(4));
		assertEquals("2024-02-29", CalendarAdapter.dayString.get(32));
		assertEquals("2024-03-02", CalendarAdapter.dayString.get(34));

		// the adapter follows the caller's month object
		month.set(Calendar.MONTH, Calendar.MARCH);
		// March 2024 starts on a Friday: five February days (25 to 29), 31 March days and six
		// April days make 42 cells, or six weeks.
		adapter.refreshDays();
		assertEquals(42, adapter.getCount());
		assertEquals("2024-02-25", CalendarAdapter.dayString.get(0));
		assertEquals("2024-03-01", CalendarAdapter.dayString.get(5));
		assertEquals("2024-04-06", CalendarAdapter.dayString.get(41));

		ArrayList<CalendarCell> items = new ArrayList<CalendarCell>();
		items.add(cell("2024-03-05", 1));
		items.add(cell("2024-03-06", 0));
		adapter.setItems(items);
		CalendarGridView grid = new CalendarGridView(activity);
		// Position 9 is four past 1 March (position 5), so 5 March; its cell has flag 1, so the
		// marker shows.
		View punched = adapter.getView(9, null, grid);
		assertEquals("5", ((TextView) punched.findViewById(R.id.calendar_cell_tv)).getText().toString());
		assertEquals(View.VISIBLE, punched.findViewById(R.id.calendar_cell_im).getVisibility());
		// an empty day the owner can still fill is marked too, a day without a cell is not
		assertEquals(View.VISIBLE, adapter.getView(10, null, grid).findViewById(R.id.calendar_cell_im).getVisibility());
		assertEquals(View.INVISIBLE, adapter.getView(11, null, grid).findViewById(R.id.calendar_cell_im).getVisibility());
		// With the third argument false, a flag 0 day loses its marker but a flag 1 day keeps it.
		CalendarAdapter visitor = new CalendarAdapter(activity, month, false, 0);
		visitor.setItems(items);
		assertEquals(View.VISIBLE, visitor.getView(9, null, grid).findViewById(R.id.calendar_cell_im).getVisibility());
		assertEquals(View.INVISIBLE, visitor.getView(10, null, grid).findViewById(R.id.calendar_cell_im).getVisibility());
		// Position 0 is 25 February, outside the adapter's month, so it is drawn in the noMonth
		// color.
		assertEquals(activity.getResources().getColor(R.color.noMonth),
				((TextView) visitor.getView(0, null, grid).findViewById(R.id.calendar_cell_tv)).getCurrentTextColor());
	}

	/**
	 * The date uses the same yyyy-MM-dd text as dayString, so the adapter can match cells to grid
	 * days.
	 */
	private static CalendarCell cell(String date, int flag) {
		CalendarCell cell = new CalendarCell();
		cell.date = date;
		cell.flag = flag;
		return cell;
	}
}
